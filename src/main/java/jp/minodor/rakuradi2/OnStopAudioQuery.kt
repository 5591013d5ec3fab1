/*
 * Builds a fresh controller and calls saveAudioQuery directly, on whatever thread invokes this
 * extension.
 */
package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController

fun MainActivity.saveAudioQueryOnStop() {
    val ms = MediaStoreController(applicationContext.contentResolver)
    ms.saveAudioQuery(applicationContext, "", "desc")
}
