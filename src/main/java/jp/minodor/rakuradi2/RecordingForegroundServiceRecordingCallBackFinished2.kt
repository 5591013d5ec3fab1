/*
 * Launches a coroutine on the IO dispatcher that calls the controller's saveAudioQuery with the
 * service's application context, an empty string and "desc", returning its Job.
 */
package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun CoroutineScope.recordingCallBackFinished2(mediaCon: MediaStoreController, service: RecordingForegroundService) = launch(
    Dispatchers.IO) {
    //MediaStoreに登録
    mediaCon.saveAudioQuery(service.applicationContext, "", "desc")
}
