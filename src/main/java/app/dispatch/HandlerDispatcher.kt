package app.dispatch

import android.os.Handler
import kotlinx.coroutines.android.asCoroutineDispatcher

typealias MainDispatcher = kotlinx.coroutines.android.HandlerDispatcher

/** A coroutine dispatcher that runs its blocks on the handler's looper. */
fun HandlerDispatcher(handler: Handler): MainDispatcher = handler.asCoroutineDispatcher()
