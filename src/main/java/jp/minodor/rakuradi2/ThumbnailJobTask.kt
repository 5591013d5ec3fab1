/*
 * Looks up the thumbnail for the call's uri argument and stores it in the shared reference.
 */
package jp.minodor.rakuradi2

import io.flutter.plugin.common.MethodCall
import jp.minodor.rakuradi2.common.MediaStoreController
import kotlin.jvm.internal.Ref

fun runThumbnailJob(methodCall: MethodCall, activity: MainActivity, resultValue: Ref.ObjectRef<Any?>) {
    // A missing argument becomes the string "null" here instead of throwing.
    val uri = methodCall.argument<Any>("uri").toString()
    val contentResolver = activity.applicationContext.contentResolver
    val ms = MediaStoreController(contentResolver)
    resultValue.element = ms.getThumbnail(uri)
}
