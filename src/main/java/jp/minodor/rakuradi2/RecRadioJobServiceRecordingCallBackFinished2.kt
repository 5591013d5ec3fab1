/*
 * Launches a coroutine on the IO dispatcher in the caller's scope. It calls saveAudioQuery with
 * the application context, an empty string and "desc".
 */
package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RecRadioJobServiceRecordingCallBackFinished2(
    private val ms: MediaStoreController,
    private val service: RecRadioJobService,
) {
    /**
     * Returns the launched Job so the caller can join or cancel it. run itself does not wait.
     */
    fun run(scope: CoroutineScope): Job {
        return scope.launch(Dispatchers.IO) {
            ms.saveAudioQuery(
                service.applicationContext,
                "",
                "desc"
            )
        }
    }
}
