/*
 * Starts runThumbnailJob on the IO dispatcher; the thumbnail arrives in resultValue.element, which
 * keeps its old value until the returned Job finishes.
 */
package jp.minodor.rakuradi2

import io.flutter.plugin.common.MethodCall
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun launchThumbnailJob(scope: CoroutineScope, methodCall: MethodCall, activity: MainActivity, resultValue: Ref.ObjectRef<Any?>): Job {
    return scope.launch(Dispatchers.IO) { runThumbnailJob( methodCall, activity, resultValue) }
}
