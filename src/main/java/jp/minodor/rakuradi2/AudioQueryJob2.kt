package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun launchAudioQueryJob2(scope: CoroutineScope, ms: MediaStoreController, activity: MainActivity): Job {
    // Like launchAudioQueryJob, but runs runAudioQueryJob2; only the Job is returned.
    return scope.launch(Dispatchers.IO) { runAudioQueryJob2(ms, activity) }
}
