package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loads radio metadata for one radio into result in IO dispatcher.
 *
 * @param coroutineScope for launching background tasks
 * @param mediaStoreController for MediaStore metadata operations
 * @param idARG "id" to query at MediaStore
 * @param queryResult the list of the queried radio item
 */
fun launchLoadAudioGetOne(
    coroutineScope: CoroutineScope,
    mediaStoreController: MediaStoreController,
    idARG: String,
    queryResult: MutableList<Map<String, Any?>>
) {
    // This returns at once, and queryResult is filled later from an IO worker thread, so it must
    // not be read until this coroutine completes.
    coroutineScope.launch(Dispatchers.IO) {
        loadAudioGetOneIntoResult(mediaStoreController, idARG, queryResult)
    }
}
