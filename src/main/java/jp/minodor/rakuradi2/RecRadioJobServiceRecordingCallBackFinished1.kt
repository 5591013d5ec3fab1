/*
 * Suspends the calling coroutine for three seconds without blocking its thread.
 */
package jp.minodor.rakuradi2

class RecRadioJobServiceRecordingCallBackFinished1 {
    suspend fun run() {
        kotlinx.coroutines.delay(3000)
    }
}
