package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Saves default group of radio metadata in IO dispatcher.
 *
 * @param coroutineScope for launching background tasks
 * @param mediaStoreController for MediaStore metadata operations
 * @param activity provides the application context
 */
fun launchSaveDefaultAudioQuery(
    coroutineScope: CoroutineScope,
    mediaStoreController: MediaStoreController,
    activity: MainActivity
) {
    // The save runs on the IO dispatcher and this returns at once, so the caller cannot tell when
    // it completes.
    coroutineScope.launch(Dispatchers.IO) {
        saveDefaultAudioQuery(mediaStoreController, activity)
    }
}
