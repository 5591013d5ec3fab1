package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Saves all radio metadata in IO dispatcher.
 *
 * @param coroutineScope for launching background tasks
 * @param mediaStoreController for MediaStore metadata operations
 * @param activity provides the application context
 */
fun launchSaveAllAudioQuery(
    coroutineScope: CoroutineScope,
    mediaStoreController: MediaStoreController,
    activity: MainActivity
) {
    // Runs on the IO dispatcher so the MediaStore write stays off the caller's thread; this
    // returns before the save finishes.
    coroutineScope.launch(Dispatchers.IO) {
        saveAllAudioQuery(mediaStoreController, activity)
    }
}
