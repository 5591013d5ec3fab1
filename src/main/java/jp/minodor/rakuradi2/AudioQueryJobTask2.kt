package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController

fun runAudioQueryJob2(ms: MediaStoreController, activity: MainActivity) {
    // Same arguments as runAudioQueryJob; reached on IO from launchAudioQueryJob2.
    ms.saveAudioQuery(activity.applicationContext, "", "desc")
}
