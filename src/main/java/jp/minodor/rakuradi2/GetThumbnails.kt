package jp.minodor.rakuradi2

import android.util.Base64
import io.flutter.plugin.common.MethodCall
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

/**
 * Loads the thumbnail of the call's "uri" through launchThumbnailJob and gives it as Base64
 * text, or null when there is none.
 */
suspend fun getThumbnails(methodCall: MethodCall, activity: MainActivity): String? = coroutineScope {
    val resultValue = Ref.ObjectRef<Any?>()
    launchThumbnailJob(this, methodCall, activity, resultValue).join()
    (resultValue.element as ByteArray?)?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
}
