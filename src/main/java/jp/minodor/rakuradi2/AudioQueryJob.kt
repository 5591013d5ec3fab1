/*
 * Runs runAudioQueryJob on the IO dispatcher within the given scope; the returned Job lets the
 * caller join or cancel it.
 */
package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun launchAudioQueryJob(scope: CoroutineScope, ms: MediaStoreController, activity: MainActivity): Job {
    return scope.launch(Dispatchers.IO) { runAudioQueryJob(ms, activity) }
}
