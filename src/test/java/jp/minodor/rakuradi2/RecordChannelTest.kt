package jp.minodor.rakuradi2

import com.antonkarpenko.ffmpegkit.FFmpegKit
import com.antonkarpenko.ffmpegkit.ReturnCode
import java.time.LocalDateTime
import jp.minodor.rakuradi2.Recordings.LIVE
import jp.minodor.rakuradi2.Recordings.VOD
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

/** The record channel: recordings run by RecRadioJobService as JobScheduler starts it. */
@RunWith(RobolectricTestRunner::class)
class RecordChannelTest {
    @Before
    fun start() {
        Host.start()
    }

    @Test
    fun testJobRunsFfmpegVersion() {
        val before = FFmpegKit.listSessions().size
        Host.call("record", "test")
        val service = Host.runJobs()!!
        assertTrue(Host.waitUntil(20) { shadowOf(service).isJobFinished })
        // the job hands the command to executeAsync and finishes without waiting for it
        assertTrue(Host.waitUntil(20) { ReturnCode.isSuccess(FFmpegKit.listSessions().drop(before).single().returnCode) })
    }

    @Test
    fun radikoLiveStopsAtItsEndAndIsStored() {
        Recordings.set("alarmmanager", "record_hls", 7, item("radiko", "Live"), recStart = LocalDateTime.now().plusHours(1))
        assertEquals("RECORD_METHOD_SET", set("record", "record_hls", 7, item("radiko", "Live Show!"), LocalDateTime.now().minusSeconds(7)).value)
        Host.runJobs()
        awaitNotice("録音完了：LiveShow！")
        assertRecorded("LiveShow！")
        assertEquals(emptyList<Any>(), Host.call("alarmmanager", "list").value)
    }

    @Test
    fun otherServiceRecordsItsStreamUrlWithoutToken() {
        set("record", "record_hls", 8, item("radiru", "Radiru", "streamUrl" to LIVE), LocalDateTime.now().minusSeconds(7))
        Host.runJobs()
        awaitNotice("録音完了：Radiru")
        assertRecorded("Radiru")
    }

    @Test
    fun radiruOnDemandFinishesAtTheStreamsEnd() {
        set("record", "record_hls", 9, item("radiruOnDemand", "Ondemand", "streamUrl" to VOD))
        Host.runJobs()
        awaitNotice("録音完了：Ondemand")
        assertTrue(Media.seconds(assertRecorded("Ondemand")) > 5)
    }

    @Test
    fun timeFreeRecordsThePlaylistOfItsTimes() {
        set("record", "record_timefree", 10, item("radiko", "Timefree", "ft" to "20261216050000", "to" to "20261216050600"))
        Host.runJobs()
        awaitNotice("録音完了：Timefree")
        assertTrue(Media.seconds(assertRecorded("Timefree")) > 5)
    }

    @Test
    fun jcbaRecordsTheWebsocketIntoM4a() {
        set("record", "record_websocket", 11, item("jcba", "Community"))
        Host.runJobs()
        awaitNotice("録音完了：Community")
        assertTrue(Media.seconds(assertRecorded("Community")) > 2.5)
    }

    @Test
    fun jcbaWithoutAStreamEndsInTheFailureNotice() {
        set("record", "record_websocket", 17, item("jcba", "NoStream", "stationId" to ""))
        val service = Host.runJobs()!!
        assertTrue(Host.waitUntil(30) { shadowOf(service).isJobFinished })
        assertTrue("録音失敗：" in Host.noticeTitles())
    }

    @Test
    fun refusedRadikoAuthEndsInTheErrorNotice() {
        set("record", "record_hls", 12, item("radiko", "Nowhere", "areaId" to "JP99"))
        val service = Host.runJobs()!!
        assertTrue(Host.waitUntil(30) { shadowOf(service).isJobFinished })
        assertEquals(listOf("エラー(1)"), Host.noticeTitles().filter { it.startsWith("エラー") })
        assertTrue(Host.mediaRows().isEmpty())
    }

    /** Presses the cancel action of the recording's notice, as the user would. */
    private fun cancelFromNotice(title: String) {
        assertTrue(Host.waitUntil(30) { Host.notices().any { it.actions != null && title in it.extras.getCharSequence("android.title").toString() } })
        Host.notices().first { it.actions != null && title in it.extras.getCharSequence("android.title").toString() }.actions[0].actionIntent.send()
        Host.idle()
    }

    @Test
    fun cancelKeepsAnOpenEndedRecording() {
        set("record", "record_hls", 13, item("radiru", "Open", "streamUrl" to LIVE))
        Host.runJobs()
        Thread.sleep(3000)
        cancelFromNotice("Open")
        awaitNotice("録音完了：Open")
        assertRecorded("Open")
    }

    @Test
    fun cancelDiscardsAFiniteRecording() {
        set("record", "record_hls", 14, item("radiruOnDemand", "Finite", "streamUrl" to LIVE))
        val service = Host.runJobs()!!
        cancelFromNotice("Finite")
        awaitNotice("キャンセル ： Finite")
        assertTrue(Host.waitUntil(10) { shadowOf(service).isJobFinished })
        assertTrue(Host.mediaRows().isEmpty())
    }

    @Test
    fun listCancelAndReset() {
        Recordings.set("alarmmanager", "record_hls", 15, item("radiko", "Later"), recStart = LocalDateTime.now().plusHours(1))
        assertEquals(listOf(15), (Host.call("record", "list").value as List<*>).map { (it as Map<*, *>)["requestid"] })
        assertEquals("RECORD_METHOD_CANCE", Host.call("record", "cancel", mapOf("executionId" to 99999)).value)
        assertNotNull(Host.call("record", "cancel").error)
        assertEquals("RECORD_METHOD_RESET", Host.call("record", "reset").value)
        set("record", "CANCEL", 16, item("radiko", "Later"))
        assertTrue(shadowOf(Host.runJobs()!!).isJobFinished)
    }
}
