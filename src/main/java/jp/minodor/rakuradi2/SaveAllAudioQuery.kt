package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController

/**
 * Save all radio item metadata.
 *
 * @param mediaStoreController for MediaStore metadata operations
 * @param activity provides the application context
 */
fun saveAllAudioQuery(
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
