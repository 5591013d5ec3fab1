/*
 * Handles CANCEL broadcasts that carry a positive executionId. Depending on the
 * isForegroundService extra, it forwards the cancel to RecordingForegroundService or cancels that
 * FFmpegKit session directly.
 */
package jp.minodor.rakuradi2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.antonkarpenko.ffmpegkit.FFmpegKit

class RecordingCancelBroadcastReceiver : BroadcastReceiver() {
    private val RECRADIOJOB = 5555

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action.toString()
        if(action=="CANCEL"){
            val executionId = intent.extras?.getInt("executionId", 0)?:0
            // A missing extra or a missing extras bundle gives 0, which is ignored.
            if(executionId>0){
                // Only an explicit true goes to the service. False or absent cancels the session
                // here.
                if(intent.extras?.getBoolean("isForegroundService", false)==true) {
                    val i = Intent(context, RecordingForegroundService::class.java)
                    i.action = action
                    i.putExtra("executionId", executionId)
                    context.startForegroundService(i)
                }else{
                    FFmpegKit.cancel(executionId.toLong())
                }
            }
        }
    }
}
