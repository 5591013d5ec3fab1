package jp.minodor.rakuradi2

import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.start.Host

/** The securedsharedpreferences, recording, recordingevents and ffmpeg channels. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private lateinit var dir: File

    @Before
    fun start() {
        dir = Host.start().cacheDir
    }

    @Test
    fun loginRadikoIsGivenBackAsSet() {
        val login = mapOf("login_radiko_email" to "a@example.com", "login_radiko_password" to "secret")
        assertEquals(true, Host.call("securedsharedpreferences", "login_radiko_set", login).value)
        assertEquals(login, Host.call("securedsharedpreferences", "login_radiko_get").value)
    }

    @Test
    fun listcleanDeletesBothStatusFiles() {
        val files = listOf("recordingItem", "fsRecordingItem").map { File(Host.app.filesDir, it).apply { writeText("{}") } }
        assertTrue(Host.call("recording", "listclean").replied)
        assertTrue(files.none { it.exists() })
    }

    @Test
    fun recordingEventsSendBothStatusFiles() {
        File(Host.app.filesDir, "recordingItem").writeText("{\"1\":{}}")
        File(Host.app.filesDir, "fsRecordingItem").writeText("{\"2\":{}}")
        val events = mutableListOf<Any?>()
        assertTrue(Host.listen("recordingevents", events))
        Host.idle()
        assertEquals("{\"js\":{\"1\":{}}, \"fs\":{\"2\":{}}}", events.first())
        File(Host.app.filesDir, "recordingItem").delete()
        Host.idleFor(Duration.ofSeconds(1))
        assertEquals("{\"fs\":{\"2\":{}}}", events.last())
        Host.messenger.cancel(Host.CHANNEL + "recordingevents", null)
    }

    @Test
    fun addCoverArtPutsPictureAndTagsIntoTheFile() {
        val audio = Media.audio(File(dir, "a.m4a"))
        val image = Media.image(File(dir, "c.png"))
        val args = mapOf("audiofile" to audio.path, "imagefile" to image.path, "metadata" to "title=T|||artist=A")
        assertEquals(true, Host.call("ffmpeg", "addcoverart", args).value)
        assertEquals(listOf("audio 0", "video 1"), Media.streams(audio))
        assertEquals("T", Media.tags(audio)["title"])
        assertEquals("A", Media.tags(audio)["artist"])
        assertEquals(false, Host.call("ffmpeg", "addcoverart", args - "imagefile").value)
        Host.call("ffmpeg", "addcoverart", args + ("imagefile" to File(dir, "n.png").apply { writeText("no image") }.path))
        assertEquals("T", Media.tags(audio)["title"])
    }

    @Test
    fun addMetadataWritesTheTags() {
        val audio = Media.audio(File(dir, "m.m4a"), title = "old")
        assertEquals(true, Host.call("ffmpeg", "addmetadata", mapOf("audiofile" to audio.path, "metadata" to "title=new")).value)
        assertEquals("new", Media.tags(audio)["title"])
        assertFalse(File(dir, "m_tmp.m4a").exists())
        Host.call("ffmpeg", "addmetadata", mapOf("audiofile" to audio.path, "metadata" to ""))
        assertEquals("new", Media.tags(audio)["title"])
    }
}
