/*
 * Suspends the calling coroutine for three seconds without blocking its thread.
 */
package jp.minodor.rakuradi2

import kotlinx.coroutines.delay

suspend fun recordingCallBackFinished1(){
    delay(3000)
}
