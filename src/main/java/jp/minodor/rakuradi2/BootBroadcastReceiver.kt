/*
 * Handles any delivered broadcast, whatever its action, by building a ReserveManager from the
 * context and calling its reSetReserveItem.
 */
package jp.minodor.rakuradi2

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.minodor.rakuradi2.common.ReserveManager

class BootBroadcastReceiver : BroadcastReceiver() {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context, intent: Intent) {
        // A new ReserveManager is built on each broadcast.
        val reserveManager = ReserveManager(context)
        reserveManager.reSetReserveItem()
    }
}
