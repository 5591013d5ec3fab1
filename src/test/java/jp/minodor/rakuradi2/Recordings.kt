/*
 * Shared helpers let recording tests build a JSON recording item, send it with a "set" method call
 * on a host channel, then check the result. awaitNotice waits for a notification title and also
 * asserts that a status file appeared during the wait. assertRecorded then reads back the audio of
 * the single MediaStore row.
 */
package jp.minodor.rakuradi2

import android.net.Uri
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import stubs.start.Host

/** Items, calls and checks shared by the recording tests. */
object Recordings {
    const val COVER = "https://radiko.jp/cover.png"
    const val LIVE = "https://localhost/hls/live.m3u8"
    const val VOD = "https://localhost/hls/vod.m3u8"

    /**
     * Caller fields come after the defaults in the map sum, so a pair with an existing key
     * replaces it: passing "stationId" to "TBS" sends TBS instead of ST.
     */
    fun item(service: String, title: String, vararg fields: Pair<String, String>): String =
        jacksonObjectMapper().writeValueAsString(mapOf("service" to service, "title" to title, "stationId" to "ST", "areaId" to "JP13",
            "pfm" to "Host", "stationName" to "Station", "image" to COVER, "starttime" to "20261216050000", "endtime" to "20261216060000") + fields)

    fun set(channel: String, action: String, requestId: Int, item: String, recEnd: LocalDateTime? = null, recStart: LocalDateTime? = null): Host.Reply =
        Host.call(channel, "set", mapOf("action" to action, "requestid" to requestId, "RadioRecordingItem" to item,
            "recStartDateTime" to recStart?.toString(), "recEndDateTime" to recEnd?.toString()))

    /** Waits for the notice with this title, noting whether the status file was seen meanwhile. */
    fun awaitNotice(title: String, statusFile: String = "recordingItem", seconds: Int = 60) {
        var statusSeen = false
        val found = Host.waitUntil(seconds) {
            // Once the file has been seen the flag stays true, so a file that is deleted again
            // before the notice appears still counts as written.
            statusSeen = statusSeen || File(Host.app.filesDir, statusFile).exists()
            title in Host.noticeTitles()
        }
        assertTrue("$title in ${Host.noticeTitles()}", found)
        assertTrue("$statusFile written while recording", statusSeen)
    }

    /** The one MediaStore row under Music/: its file copied out, with its cover art and tags checked. */
    fun assertRecorded(title: String, withCover: Boolean = true): File {
        val rows = Host.mediaRows()
        assertEquals(1, rows.size)
        assertEquals("Music/らくらぢ2/", rows[0][1])
        val file = File(Host.app.cacheDir, "check.m4a")
        // Column 0 of the row is used as the item id in the content URI and column 1 as the
        // relative path; the copy gives the Media helpers a plain file to read.
        Host.app.contentResolver.openInputStream(Uri.parse("content://media/external/audio/media/${rows[0][0]}"))!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        assertTrue(Media.seconds(file) > 0.5)
        assertEquals(title, Media.tags(file)["title"])
        if (withCover) assertEquals(listOf("audio 0", "video 1"), Media.streams(file))
        return file
    }
}
