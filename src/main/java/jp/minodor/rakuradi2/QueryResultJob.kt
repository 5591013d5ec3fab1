/*
 * Runs loadSubFolderList off the main thread; its outcome reaches the caller only through the
 * shared queryResult reference, so read it after the Job completes.
 */
package jp.minodor.rakuradi2

import jp.minodor.rakuradi2.common.MediaStoreController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * クエリ結果を反映するジョブをIOディスパッチャで起動します
 **/
fun launchQueryResultJob(scope: CoroutineScope, queryResult: Ref.ObjectRef<Any?>, ms: MediaStoreController): Job {
    return scope.launch(Dispatchers.IO) { loadSubFolderList(ms, queryResult) }
}
