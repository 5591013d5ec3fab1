package jp.minodor.rakuradi2.common

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import jp.minodor.rakuradi2.RecordingAlarmBroadcastReceiver

/**
 * Stores reservations in the app's private preferences, keyed by request code, and sets an exact
 * alarm for each at recStartDateTime that reaches RecordingAlarmBroadcastReceiver.
 */
class ReserveManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("ReserveManager", Context.MODE_PRIVATE)
    private val alarmManager = context.getSystemService(AlarmManager::class.java)

    /** The stored reservations, each keyed like the channel arguments of set. */
    val list: List<Map<String, Any?>>
        get() = prefs.all.values.map { jacksonObjectMapper().readValue<Map<String, Any?>>(it.toString()) }

    fun set(action: String, requestCode: Int, item: String, isTimeFree: Boolean, isReserve: Boolean, recStartDateTime: String?, recEndDateTime: String?) {
        val reserve = mapOf(
            "action" to action,
            "requestid" to requestCode,
            "RadioRecordingItem" to item,
            "isTimeFree" to isTimeFree,
            "isReserve" to isReserve,
            "recStartDateTime" to recStartDateTime,
            "recEndDateTime" to recEndDateTime
        )
        prefs.edit { putString(requestCode.toString(), jacksonObjectMapper().writeValueAsString(reserve)) }
        setAlarm(reserve)
    }

    fun cancel(requestId: Int, action: String) {
        alarmManager.cancel(pendingIntent(action, requestId, null, null))
        deleteItem(requestId)
    }

    fun deleteItem(requestCode: Int) {
        prefs.edit { remove(requestCode.toString()) }
    }

    /** Sets the alarm of every stored reservation again, as after a reboot. */
    fun reSetReserveItem() {
        list.forEach { setAlarm(it) }
    }

    private fun setAlarm(reserve: Map<String, Any?>) {
        val start = reserve["recStartDateTime"]?.toString()
        val triggerAt = if (start == null) System.currentTimeMillis() else
            LocalDateTime.parse(start, DateTimeFormatter.ISO_DATE_TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val operation = pendingIntent(
            reserve["action"].toString(),
            (reserve["requestid"] as Number).toInt(),
            reserve["RadioRecordingItem"]?.toString(),
            reserve["recEndDateTime"]?.toString()
        )
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
    }

    private fun pendingIntent(action: String, requestCode: Int, item: String?, recEndDateTime: String?): PendingIntent {
        val intent = Intent(context, RecordingAlarmBroadcastReceiver::class.java).apply {
            this.action = action
            putExtra("requestCode", requestCode)
            putExtra("RadioRecordingItem", item)
            if (recEndDateTime != null) putExtra("recEndDateTime", recEndDateTime)
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
