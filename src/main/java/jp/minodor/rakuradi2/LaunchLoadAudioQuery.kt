package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loads radio metadata into result in IO dispatcher.
 *
 * @param coroutineScope for launching background tasks
 * @param mediaStoreController for MediaStore metadata operations
 * @param folderNameARG folder name to query
 * @param sortARG       sort key of the query
 * @param orderARG      sort order of the query
 * @param queryResult   the list of the queried radio items
 */
fun launchLoadAudioQuery(
    coroutineScope: CoroutineScope,
    mediaStoreController: MediaStoreController,
    folderNameARG: Ref.ObjectRef<Any?>,
    sortARG: Ref.ObjectRef<Any?>,
    orderARG: Ref.ObjectRef<Any?>,
    queryResult: Ref.ObjectRef<Any?>
) {
    // This returns before the query runs, and queryResult is filled later from an IO thread, so it
    // must not be read yet.
    coroutineScope.launch(Dispatchers.IO) {
        // Exceptions from the query or the casts surface in this coroutine, not in the caller.
        loadAudioQueryIntoResult(
            mediaStoreController, folderNameARG, sortARG, orderARG, queryResult
        )
    }
}
