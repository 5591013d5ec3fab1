package jp.minodor.rakuradi2

import android.app.AlarmManager
import android.content.Intent
import android.content.pm.ServiceInfo
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import jp.minodor.rakuradi2.Recordings.LIVE
import jp.minodor.rakuradi2.Recordings.assertRecorded
import jp.minodor.rakuradi2.Recordings.awaitNotice
import jp.minodor.rakuradi2.Recordings.item
import jp.minodor.rakuradi2.Recordings.set
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.start.Host

/** The alarmmanager channel: reservations whose alarms start RecordingForegroundService. */
@RunWith(RobolectricTestRunner::class)
class AlarmManagerChannelTest {
    @Before
    fun start() {
        Host.start()
    }

    private fun alarms() = shadowOf(Host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Alarms are lost as on a reboot; the reservations stay. */
    private fun dropAlarms() = alarms().forEach { Host.app.getSystemService(AlarmManager::class.java).cancel(it.operation) }

    private fun assertServiceStopped() =
        assertTrue(Host.waitUntil(15) { shadowOf(Host.foregroundService!!).isStoppedBySelf })

    @Test
    fun reservedRadikoRecordingRunsInTheForegroundService() {
        assertEquals("ALARMMANAGER_METHOD_ONESHOT", set("alarmmanager", "record_hls", 21, item("radiko", "Reserved"), LocalDateTime.now().plusSeconds(3), LocalDateTime.now()).value)
        assertNotNull(Host.fireAlarms())
        awaitNotice("録音完了：Reserved", "fsRecordingItem")
        assertRecorded("Reserved")
        assertEquals(emptyList<Any>(), Host.call("alarmmanager", "list").value)
        assertServiceStopped()
    }

    @Test
    fun reservedJcbaRecordingRunsInTheForegroundService() {
        set("alarmmanager", "record_websocket", 22, item("jcba", "CommunityFm"), recStart = LocalDateTime.now())
        assertNotNull(Host.fireAlarms())
        awaitNotice("録音完了：CommunityFm", "fsRecordingItem")
        assertRecorded("CommunityFm")
        assertServiceStopped()
    }

    /** Starts an open-ended reserved recording and gives its execution id once it runs. */
    private fun startOpenEnded(title: String): Int {
        set("alarmmanager", "record_hls", 23, item("radiru", title, "streamUrl" to LIVE), recStart = LocalDateTime.now())
        Host.fireAlarms()
        val status = File(Host.app.filesDir, "fsRecordingItem")
        assertTrue(Host.waitUntil(20) { status.exists() && "progressTime\":0," !in status.readText() })
        return Regex("\"(\\d+)\"").find(status.readText())!!.groupValues[1].toInt()
    }

    @Test
    fun recordingStopEndsTheServicesRecording() {
        val executionId = startOpenEnded("Stopped")
        assertTrue(Host.call("recording", "stop", mapOf("executionId" to executionId)).replied)
        awaitNotice("録音完了：Stopped", "fsRecordingItem")
        assertRecorded("Stopped")
        assertServiceStopped()
    }

    @Test
    fun timeoutCancelsEveryRecordingAndStopsTheService() {
        startOpenEnded("Late")
        Host.foregroundService!!.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertTrue(Host.noticeTitles().containsAll(listOf("キャンセル ： Late", "全ての予約録音の実行がキャンセルされました")))
        assertTrue(shadowOf(Host.foregroundService!!).isStoppedBySelf)
        assertTrue(!File(Host.app.filesDir, "fsRecordingItem").exists())
        Host.idleFor(Duration.ofHours(25))
        Host.foregroundService!!.onDestroy()
    }

    @Test
    fun listCancelResetAndBoot() {
        val later = LocalDateTime.now().plusHours(1)
        set("alarmmanager", "record_hls", 31, item("radiko", "A"), recStart = later)
        set("alarmmanager", "record_timefree", 32, item("radiko", "B"), recStart = later)
        val list = Host.call("alarmmanager", "list").value as List<*>
        assertEquals(setOf(31, 32), list.map { (it as Map<*, *>)["requestid"] }.toSet())
        assertEquals(later.toString(), (list[0] as Map<*, *>)["recStartDateTime"])
        val startMillis = later.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(listOf(startMillis, startMillis), alarms().map { it.triggerAtTime })

        assertEquals("ALARMMANAGER_METHOD_CANCEL", Host.call("alarmmanager", "cancel", mapOf("requestid" to 32, "action" to "record_timefree")).value)
        assertEquals(listOf(31), (Host.call("alarmmanager", "list").value as List<*>).map { (it as Map<*, *>)["requestid"] })
        assertEquals(1, alarms().size)
        assertNotNull(Host.call("alarmmanager", "cancel", mapOf("requestid" to 31)).error)

        dropAlarms()
        assertEquals(0, alarms().size)
        assertEquals("ALARMMANAGER_METHOD_RESET", Host.call("alarmmanager", "reset").value)
        assertTrue(Host.waitUntil(5) { alarms().size == 1 })

        dropAlarms()
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.idle()
        assertEquals("record_hls", alarms().single().operation.let { shadowOf(it).savedIntent.action })
    }
}
