package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load radio metadata for one radio item.
 *
 * @param mediaStoreController for MediaStore metadata operations
 * @param idARG "id" to query at MediaStore
 * @param queryResult the list of the queried radio item
 */
suspend fun loadAudioGetOneIntoResult(
    mediaStoreController: MediaStoreController,
    idARG: String,
    queryResult: MutableList<Map<String, Any?>>
) {
    // fetch the media item
    val mediaItems = mediaStoreController.audioGetOne(idARG)

    // Format radio item metadata into list of properties
    withContext(Dispatchers.Default) {
        // Only the mapping runs on Default; audioGetOne above runs on the caller's dispatcher.
        // Results are appended to queryResult, not replacing it.
        addRadioMaps(mediaItems, queryResult)
    }
}
