package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load radio metadata groups into query result.
 *
 * @param mediaStoreController for MediaStore metadata operations
 * @param folderNameARG folder name to query
 * @param sortARG       sort key of the query
 * @param orderARG      sort order of the query
 * @param queryResult   the list of the queried radio items
 */
suspend fun loadAudioQueryIntoResult(
    mediaStoreController: MediaStoreController,
    folderNameARG: Ref.ObjectRef<Any?>,
    sortARG: Ref.ObjectRef<Any?>,
    orderARG: Ref.ObjectRef<Any?>,
    queryResult: Ref.ObjectRef<Any?>
) {
    // Retrieve metadata for the radio items in query
    val mediaItemRadios =
        mediaStoreController.audioQuery(
            folderNameARG.element as String,
            sortARG.element as String,
            orderARG.element as String
        )
    // Format radio item metadata into list of properties
    withContext(Dispatchers.Default) {
        // Only the map building moves to Default; the audioQuery call above runs on the caller's
        // dispatcher. The three ARG elements must hold Strings, or their casts throw.
        addRadioItemMaps(mediaItemRadios, queryResult)
    }
}
