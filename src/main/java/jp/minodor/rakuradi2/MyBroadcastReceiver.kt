/*
 * Logs a debug message for each broadcast it receives and does nothing else with the context or
 * intent.
 */
package jp.minodor.rakuradi2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.flutter.Log

class MyBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("rakuradi2_log", "MyBroadcastReceiver")
    }
}
