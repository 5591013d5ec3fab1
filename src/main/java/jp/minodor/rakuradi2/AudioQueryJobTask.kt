/*
 * Calls saveAudioQuery on the given controller with the application context and fixed arguments.
 */
package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController

fun runAudioQueryJob(ms: MediaStoreController, activity: MainActivity) {
    ms.saveAudioQuery(activity.applicationContext, "", "desc")
}
