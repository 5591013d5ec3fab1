package jp.minodor.rakuradi2

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.media.MediaStoreProvider
import stubs.start.Host

/** The mediastore channel over the MediaStore stand-in. */
@RunWith(RobolectricTestRunner::class)
class MediaStoreChannelTest {
    private lateinit var dir: File

    @Before
    fun start() {
        dir = Host.start().cacheDir
    }

    private fun insert(name: String, title: String, method: String = "insert"): String =
        Host.call("mediastore", method, mapOf("folderName" to dir.path, "inputPath" to Media.audio(File(dir, name), title).path)).value as String

    private fun mediaItems(): String = File(Host.app.filesDir, "mediaItems.json").readText()

    /** A row of another app, whose file the app may read but not change until the user allows it. */
    private fun othersRow(): Uri {
        val file = Media.audio(File(dir, "other.m4a"), "theirs")
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "other.m4a")
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/らくらぢ2/")
            put(MediaStore.Audio.Media.OWNER_PACKAGE_NAME, "other.app")
            put(MediaStore.Audio.Media.DATA, file.path)
        }
        return Host.app.contentResolver.insert(MediaStore.Audio.Media.getContentUri("external_primary"), values)!!
            .let { Uri.parse("content://media/external/audio/media/${it.lastPathSegment}") }
    }

    /** Plays the user who allows the prompt that the app started. */
    private fun allow(uri: Uri, requestCode: Int) {
        MediaStoreProvider.grant(uri.lastPathSegment!!.toLong())
        shadowOf(Host.activity).callOnActivityResult(requestCode, Activity.RESULT_OK, null)
    }

    @Test
    fun insertStoresTheFileUnderMusicAndRefreshesMediaItems() {
        val uri = insert("b.m4a", "Inserted")
        assertEquals(listOf(listOf(Uri.parse(uri).lastPathSegment, "Music/らくらぢ2/", "b.m4a", "Inserted")), Host.mediaRows())
        assertTrue("Inserted" in mediaItems())
        assertNull(Host.call("mediastore", "insert", mapOf("folderName" to dir.path, "inputPath" to "missing.m4a")).value)
    }

    @Test
    fun insertPodcastStoresTheFileUnderPodcasts() {
        insert("p.m4a", "Episode", "insert_podcast")
        assertEquals("Podcasts/らくらぢ2/", Host.mediaRows().single()[1])
        assertTrue("Episode" in mediaItems())
    }

    @Test
    fun querySortsTheFoldersItemsAndGetOneFindsOne() {
        insert("1.m4a", "Beta")
        val alpha = insert("2.m4a", "Alpha")
        val query = { order: String -> (Host.call("mediastore", "query", mapOf("folderName" to "らくらぢ2", "sort" to "title", "order" to order)).value as List<*>).map { (it as Map<*, *>)["title"] } }
        assertEquals(listOf("Alpha", "Beta"), query("asc"))
        assertEquals(listOf("Beta", "Alpha"), query("desc"))
        val id = Uri.parse(alpha).lastPathSegment
        val one = Host.call("mediastore", "getOne", mapOf("id" to id)).value as List<*>
        assertEquals(mapOf("id" to id, "uri" to "content://media/external/audio/media/$id", "title" to "Alpha", "dname" to "2.m4a", "album" to null, "artist" to null, "thumbnail" to null), one.single())
    }

    @Test
    fun deleteRemovesTheRowAndAsksForAnotherAppsRow() {
        val uri = insert("d.m4a", "Gone")
        assertEquals(1, Host.call("mediastore", "delete", mapOf("uri" to uri)).value)
        assertEquals("[]", mediaItems())
        val theirs = othersRow()
        assertEquals(0, Host.call("mediastore", "delete", mapOf("uri" to theirs.toString())).value)
        assertEquals(1, Host.mediaRows().size)
        allow(theirs, MainActivity.PERMISSIONS_GRANTED_ONRESULT_REQUEST_DELETE)
        assertTrue(Host.mediaRows().isEmpty())
    }

    @Test
    fun editTitleRewritesTheFileAndAsksForAnotherAppsRow() {
        val uri = Uri.parse(insert("e.m4a", "Before"))
        val before = File(dir, "e.m4a").length()
        assertEquals(1, Host.call("mediastore", "editTitle", mapOf("uri" to uri.toString(), "title" to "After", "dname" to "e.m4a")).value)
        val copy = File(dir, "copy.m4a")
        Host.app.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        assertEquals("After", Media.tags(copy)["title"])
        assertTrue(copy.length() < before)
        val one = Host.call("mediastore", "getOne", mapOf("id" to uri.lastPathSegment)).value as List<*>
        assertEquals("After", (one.single() as Map<*, *>)["title"])

        val theirs = othersRow()
        assertEquals(1, Host.call("mediastore", "editTitle", mapOf("uri" to theirs.toString(), "title" to "Mine", "dname" to "o.m4a")).value)
        assertEquals("theirs", Media.tags(File(dir, "other.m4a"))["title"])
        allow(theirs, MainActivity.PERMISSIONS_GRANTED_ONRESULT_REQUEST_EDIT)
        assertEquals("Mine", Media.tags(File(dir, "other.m4a"))["title"])
    }

    @Test
    fun listSubFolderGivesTheLeafFolders() {
        insert("m.m4a", "Music")
        insert("q.m4a", "Podcast", "insert_podcast")
        Host.app.contentResolver.insert(MediaStore.Audio.Media.getContentUri("external_primary"), ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "x.m4a")
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/Other/")
        })
        assertEquals(setOf("らくらぢ2", "Other"), (Host.call("mediastore", "listSubFolder").value as List<*>).toSet())
    }

    @Test
    fun getThumbnailGivesTheCoverAsBase64Jpeg() {
        val plain = insert("t.m4a", "NoCover")
        assertNull(Host.call("mediastore", "getthumbnail", mapOf("uri" to plain)).value)
        val audio = Media.audio(File(dir, "c.m4a"), "Cover")
        Host.call("ffmpeg", "addcoverart", mapOf("audiofile" to audio.path, "imagefile" to Media.image(File(dir, "c.png")).path, "metadata" to "title=Cover"))
        val covered = Host.call("mediastore", "insert", mapOf("folderName" to dir.path, "inputPath" to audio.path)).value
        val jpeg = Base64.decode(Host.call("mediastore", "getthumbnail", mapOf("uri" to covered)).value as String, Base64.NO_WRAP)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
    }

    @Test
    fun testLogsAndOnStopWritesMediaItems() {
        Host.call("mediastore", "test")
        assertTrue(ShadowLog.getLogsForTag("Rakuradi2_Log").any { it.msg == "TEST" })
        insert("s.m4a", "Kept")
        File(Host.app.filesDir, "mediaItems.json").delete()
        Host.controller.pause().stop()
        assertTrue(Host.waitUntil(10) { File(Host.app.filesDir, "mediaItems.json").exists() && "Kept" in mediaItems() })
    }
}
