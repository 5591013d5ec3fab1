package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController

/**
 * Save default group of radio item metadata.
 *
 * @param mediaStoreController for MediaStore metadata operations
 * @param activity provides the application context
 */
fun saveDefaultAudioQuery(
    mediaStoreController: MediaStoreController,
    activity: MainActivity
) {
    // Saves the audio query with an empty string and descending order
    mediaStoreController.saveAudioQuery(
        activity.applicationContext,
        "",
        "desc"
    )
}
