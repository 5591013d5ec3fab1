package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController

fun runPodcastAudioQueryJob(ms: MediaStoreController, activity: MainActivity) {
    // Same arguments as runAudioQueryJob; reached on IO from launchPodcastAudioQueryJob.
    ms.saveAudioQuery(activity.applicationContext, "", "desc")
}
