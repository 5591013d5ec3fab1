package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun launchPodcastAudioQueryJob(scope: CoroutineScope, ms: MediaStoreController, activity: MainActivity): Job {
    // Like launchAudioQueryJob, but runs runPodcastAudioQueryJob; only the Job is returned.
    return scope.launch(Dispatchers.IO) { runPodcastAudioQueryJob(ms, activity) }
}
