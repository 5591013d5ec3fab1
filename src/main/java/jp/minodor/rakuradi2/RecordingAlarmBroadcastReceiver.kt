/*
 * Relays an alarm broadcast to RecordingForegroundService. It copies the action, requestCode, item
 * JSON and optional end time into a new intent and starts the service in the foreground.
 */
package jp.minodor.rakuradi2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RecordingAlarmBroadcastReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context?, intent: Intent?) {
        Debug.write("Check AlarmBroadcastReceiver onReceive")
        // intent の取得
        val requestCode: Int = intent?.getIntExtra("requestCode", 0) ?:0
        // A null intent or a missing extra makes toString produce the text "null" rather than
        // throw. The same holds for the action below.
        val jsonItem = intent?.getStringExtra("RadioRecordingItem").toString()
        val action = intent?.action.toString()

        val i = Intent(context?.applicationContext, RecordingForegroundService::class.java)
        i.action = action
        i.putExtra("requestCode", requestCode)
        i.putExtra("RadioRecordingItem", jsonItem)
        if (intent != null) {
            if (intent.hasExtra("recEndDateTime")){
                i.putExtra("recEndDateTime", intent.getStringExtra("recEndDateTime").toString())
            }
        }

        // Any exception from starting the service is logged and swallowed.
        try {
            context?.startForegroundService(i)
        }catch(e : Exception){
            Debug.write(e)
        }
    }
}
