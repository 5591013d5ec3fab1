@file:JvmName("MainDispatcherHolder")

package app.dispatch

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

@Volatile
private var choreographer: Choreographer? = null

// Null when a dispatcher for the main looper could not be created
@JvmField
val mainDispatcher: HandlerDispatcher? =
    runCatching { createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher() }.getOrNull()

/**
 * Reflection throws when createAsync is absent; the runCatching around the mainDispatcher
 * initializer turns that into a null dispatcher.
 */
fun createHandler(looper: Looper, async: Boolean): Handler {
    if (async) {
        // Handler.createAsync is called reflectively
        return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
    }
    return Handler(looper)
}
