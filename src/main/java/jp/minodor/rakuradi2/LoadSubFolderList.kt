package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController
import kotlin.jvm.internal.Ref

/**
 * Load the sub-folder list into the query result.
 *
 * @param mediaStoreController for MediaStore folder operations
 * @param queryResult value to return with sub-folder list
 */
fun loadSubFolderList(
    mediaStoreController: MediaStoreController,
    queryResult: Ref.ObjectRef<Any?>
) {
    // Replaces whatever queryResult held before; this runs on the caller's thread with no
    // dispatcher switch.
    queryResult.element = mediaStoreController.listSubFolder()
}
