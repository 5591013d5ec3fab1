/*
 * Wraps a ContentResolver to list, insert, retitle, thumbnail and delete audio rows on the
 * MediaStore external primary volume, keeping this app's recordings in a named subfolder of Music
 * or Podcasts. Query methods turn cursor rows into MainActivity.Radio values whose URI is the row
 * id appended to the external audio content URI. Inserts create a pending row, stream the file
 * bytes into it, then clear the pending flag, so an interrupted copy leaves a pending row that
 * pendingItems can find later. When a delete or title edit raises a RecoverableSecurityException,
 * the system consent request is started on MainActivity and the outcome arrives through its
 * activity result. The suspend wrappers box their arguments in Ref.ObjectRef and pass this
 * controller to the imported launch functions, and findone fills the shared foundItems list that
 * queryFindone reads.
 */
package jp.minodor.rakuradi2.common

import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Size
import android.webkit.MimeTypeMap

import com.google.gson.Gson

import io.flutter.Log

import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.time.LocalDate
import java.time.ZoneId

import jp.minodor.rakuradi2.Debug
import jp.minodor.rakuradi2.MainActivity
import jp.minodor.rakuradi2.launchAudioQueryJob
import jp.minodor.rakuradi2.launchPodcastAudioQueryJob
import jp.minodor.rakuradi2.launchLoadAudioGetOne
import jp.minodor.rakuradi2.launchLoadAudioQuery
import jp.minodor.rakuradi2.launchQueryResultJob
import jp.minodor.rakuradi2.launchSaveAllAudioQuery
import jp.minodor.rakuradi2.launchSaveDefaultAudioQuery

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.coroutineScope

class MediaStoreController (private val contentResolver: ContentResolver) {
    /**
     * Value InputStream.read returns at end of stream; audioInsert's copy loop stops on it.
     */
    private val eof = -1
    /**
     * Default copy buffer for audioInsert: 1024 * 1024 * 8 = 8,388,608 bytes.
     */
    private val buffersize: Int = 1024 * 1024 * 8
    private val directoryName = "らくらぢ2"
    /**
     * RELATIVE_PATH stored on insert and matched exactly by pendingItems; the trailing slash
     * matches MediaStore's relative path form, e.g. "Music/<directoryName>/".
     */
    private val relativeLocation = Environment.DIRECTORY_MUSIC + "/" + directoryName+"/"
    private val relativeLocationPodcasts = Environment.DIRECTORY_PODCASTS + "/" + directoryName+"/"

    @Throws(IOException::class)
    private fun copyInputStreamToFile(file: File, inputStream: InputStream?) {
        file.outputStream().use {
            inputStream?.copyTo(it)
        }
    }
    /**
     * Returns the number of rows deleted, or 0 when user consent had to be requested; a plain
     * SecurityException or any other failure is rethrown as RuntimeException.
     */
    fun audioDelete(uri: String, mainActivity: MainActivity) : Int {
        try {
            val delUri = Uri.parse(uri)
            return contentResolver.delete(delUri, null, null)
        } catch (e: SecurityException) {
            // Only the recoverable subtype carries a user action that can grant access; any other
            // SecurityException cannot be recovered here.
            val recoverableSecurityException =
                e as? RecoverableSecurityException
                    ?: throw RuntimeException(e.message, e)
            val intentSender =
                recoverableSecurityException.userAction.actionIntent.intentSender
            val intent = Intent()
                .putExtra("uri", uri)
            // The uri extra is set both on the activity's own intent and as the fill-in intent of
            // the request.
            mainActivity.intent = intent
            // The outcome arrives later through onActivityResult with request code PERMISSIONS_GRANTED_ONRESULT_REQUEST_DELETE, not
            // through this return value.
            mainActivity.startIntentSenderForResult(
                intentSender,
                MainActivity.PERMISSIONS_GRANTED_ONRESULT_REQUEST_DELETE,
                intent,
                0,
                0,
                0,
                null
            )
            return 0
        } catch (e: Exception) {
            throw RuntimeException(e.message, e)
        }
    }
    /**
     * Selects rows whose _ID equals mediaid through a bound argument, so at most one row is
     * expected; DATE_ADDED is projected but not read, and thumbnail stays null.
     */
    fun audioGetOne (mediaid: String) : List<MainActivity.Radio> {
        Debug.write("audioGetOne")
        val mediaItems = mutableListOf<MainActivity.Radio>()
        val projection = arrayOf(
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.DATE_ADDED,
        )
        val query = "${MediaStore.Audio.AudioColumns._ID} = ?"
        val arg = arrayOf(mediaid)
        // A null cursor from the provider skips the block and yields an empty list.
        contentResolver.query(
            MediaStore.Audio.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            ),
            projection,
            query,
            arg,
            MediaStore.Audio.Media.TITLE_KEY
        )?.use { cursor ->
            val idColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID)
            val dnameColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME)
            val titleColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)
            val albumColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM)
            val artistColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)
            while (cursor.moveToNext()) {
                val mid = cursor.getLong(idColumn)
                val dname = cursor.getString(dnameColumn)
                val title = cursor.getString(titleColumn)
                val album = cursor.getString(albumColumn)
                val artist = cursor.getString(artistColumn)
                // The item URI is rebuilt from EXTERNAL_CONTENT_URI plus the id rather than from
                // the queried volume URI.
                val uri =
                    ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mid
                    )
                val current = MainActivity.Radio(mid.toString(), uri, title, dname, album, artist, null)
                mediaItems += current
            }
        }
        return mediaItems
    }
    /**
     * Copies File(folderName, name of filename) into a new MediaStore row and returns its URI
     * string, or null on any exception, which also removes the row.
     */
    fun audioInsert(filename: String, folderName: String, bufferSize: Int = buffersize, isPodcast: Boolean = false): String? {
        Debug.write("audioInsert")
        var uriString :String? = null
        try {
            val collection =
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val extension = File(filename).extension
            // Unknown extensions give a null MIME type, which is stored as-is.
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            // The source bytes are read from folderName plus only the file name of filename, e.g.
            // filename "a/b/x.m4a" with folderName "/rec" reads "/rec/x.m4a".
            val outfilepath = File(folderName, File(filename).name).absolutePath
            val contentValues = ContentValues()
            contentValues.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, File(filename).name)
            contentValues.put(MediaStore.Audio.AudioColumns.MIME_TYPE, type)
            if (isPodcast) {
                contentValues.put(MediaStore.Audio.AudioColumns.IS_PODCAST, 1)
                contentValues.put(
                    MediaStore.Audio.AudioColumns.RELATIVE_PATH,
                    relativeLocationPodcasts
                )
            } else {
                contentValues.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1)
                contentValues.put(MediaStore.Audio.AudioColumns.RELATIVE_PATH, relativeLocation)
            }
            // IS_PENDING 1 keeps the row hidden from other apps until the copy finishes and the
            // flag is reset below.
            contentValues.put(MediaStore.Audio.AudioColumns.IS_PENDING, 1)
            val insertedUri = contentResolver.insert(collection, contentValues)
            // If insert returns null, no copy happens and the method returns null.
            insertedUri?.also { uri ->
                uriString = uri.toString()
                FileInputStream(outfilepath).use { fileIn ->
                    contentResolver.openOutputStream(uri).use { fileOut ->
                        val buffer = ByteArray(bufferSize)
                        while (true) {
                            val readSize = fileIn.read(buffer)
                            if (readSize == eof) {
                                break
                            }
                            fileOut?.write(buffer, 0, readSize)
                        }
                    }
                }
                // Clearing first means the update changes only IS_PENDING and leaves the other
                // columns alone.
                contentValues.clear()
                contentValues.put(MediaStore.Audio.AudioColumns.IS_PENDING, 0)
                contentResolver.update(uri, contentValues, null, null)
            }
        } catch (fnf: FileNotFoundException) {
            if (fnf.message!=null) Debug.write(fnf.message!!)
            // Deletes the partly written row, then reports failure with null.
            uriString?.let { delete(it) }
            uriString = null
        } catch (e: Exception) {
            if (e.message!=null) Debug.write(e.message!!)
            uriString?.let { delete(it) }
            uriString = null
        }
        return uriString
    }
    /**
     * Lists audio rows, optionally only those whose RELATIVE_PATH ends in folderName followed by a
     * slash, sorted by the given key.
     */
    fun audioQuery(folderName: String, sort: String, order: String) : List<MainActivity.Radio> {
        Debug.write("audioQuery")
        val mediaItems = mutableListOf<MainActivity.Radio>()
        val projection = arrayOf(
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.DATE_ADDED,
        )
        var query = ""
        var arg = emptyArray<String>()
        // When folderName is empty, selection and args stay empty, so no RELATIVE_PATH filter is
        // added.
        if (folderName != "") {
            query = "${MediaStore.Audio.AudioColumns.RELATIVE_PATH} like ?"
            // Leading % with trailing slash matches any parent, e.g. "MyDir" matches both
            // "Music/MyDir/" and "Podcasts/MyDir/".
            arg = arrayOf("%$folderName/")
        }
        // "title" sorts by TITLE and every other key by DATE_ADDED; only order exactly "asc" gives
        // ASC, anything else gives DESC.
        val sortOrder: String = when (sort) {
            "title" -> if (order == "asc") "${MediaStore.Audio.AudioColumns.TITLE} ASC" else "${MediaStore.Audio.AudioColumns.TITLE} DESC"
            "onAirDate", "recDate" -> if (order == "asc") "${MediaStore.Audio.AudioColumns.DATE_ADDED} ASC" else "${MediaStore.Audio.AudioColumns.DATE_ADDED} DESC"
            else -> if (order == "asc") "${MediaStore.Audio.AudioColumns.DATE_ADDED} ASC" else "${MediaStore.Audio.AudioColumns.DATE_ADDED} DESC"
        }
        contentResolver.query(
            MediaStore.Audio.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            ),
            projection,
            query,
            arg,
            sortOrder
        )?.use { cursor ->
            val idColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID)
            val dnameColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME)
            val titleColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)
            val albumColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM)
            val artistColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)
            while (cursor.moveToNext()) {
                val mid = cursor.getLong(idColumn)
                val dname = cursor.getString(dnameColumn)
                val title = cursor.getString(titleColumn)
                val album = cursor.getString(albumColumn)
                val artist = cursor.getString(artistColumn)
                val uri =
                    ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mid
                    )
                val current = MainActivity.Radio(mid.toString(), uri, title, dname, album, artist, null)
                mediaItems += current
            }
        }
        return mediaItems
    }
    /**
     * Copies the audio into a cache file named dname, has Ffmpeg rewrite its title tag, then
     * writes the result back over the original content. Returns 1 on success or when consent was
     * requested, 0 after any other failure.
     */
    fun editTitle(uri: String, title: String, dname: String, mainActivity: MainActivity, applicationContext: Context) : Int {
        val values = ContentValues()
        val cacheFile = File(applicationContext.cacheDir, dname)
        try {
            val rUri = Uri.parse(uri)
            // A null input stream skips the edit but still returns 1.
            contentResolver.openInputStream(rUri)?.use {
                copyInputStreamToFile(cacheFile, it)
                val ffmpeg = Ffmpeg()
                // Metadata is passed as "key=value" strings; only the title entry is sent.
                val music : List<String> = mutableListOf("title=$title")
                ffmpeg.editMetadata(cacheFile, music)
                // Mode "wt" truncates, so the edited cache file replaces the original content.
                contentResolver.openOutputStream(rUri, "wt")?.use { out ->
                    val bytes = cacheFile.readBytes()
                    out.write(bytes)
                }
            }
            cacheFile.delete()
            return 1
        } catch (e: SecurityException) {
            val recoverableSecurityException =
                e as? RecoverableSecurityException
                    ?: throw RuntimeException(e.message, e)
            val intentSender =
                recoverableSecurityException.userAction.actionIntent.intentSender
            val intent = Intent()
                .putExtra("uri", uri)
                .putExtra("title", title)
                .putExtra("dname", dname)
            mainActivity.intent = intent
            // The extras carry everything needed to repeat the edit after the user grants access
            // through request code PERMISSIONS_GRANTED_ONRESULT_REQUEST_EDIT.
            mainActivity.startIntentSenderForResult(
                intentSender,
                MainActivity.PERMISSIONS_GRANTED_ONRESULT_REQUEST_EDIT,
                intent,
                0,
                0,
                0,
                null
            )
            // Returns 1 although the edit has not happened yet; it is repeated only if the user
            // grants access.
            return 1
        } catch (fnf: FileNotFoundException) {
            if (fnf.message != null) Debug.write(fnf.message!!)
            Debug.write(fnf)
        } catch (e: Exception) {
            if (e.message != null) Debug.write(e.message!!)
            Debug.write(e.toString())
            Debug.write(e.stackTraceToString())
        } finally {
            cacheFile.delete()
        }
        return 0
    }
    /**
     * Returns a JPEG of the item's thumbnail requested at 480x300, or null when loading or
     * compressing fails; the failure is only logged.
     */
    fun getThumbnail(uri: String) : ByteArray? {
        var data : ByteArray? = null
        try {
            val rUri = Uri.parse(uri)
            val size = Size(480,300)
            val bmp = contentResolver.loadThumbnail(rUri, size, null)
            val stream = ByteArrayOutputStream()
            // Quality 100 is the highest JPEG quality, so the byte array can be large.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            data = stream.toByteArray()
            // The bitmap is recycled once its bytes are copied, since it is not used afterwards.
            bmp.recycle()
        } catch (e: Exception) {
            if (e.message!=null) Log.e("Rakuradi2",e.message!!)
        }
        return data
    }
    /**
     * Collects distinct RELATIVE_PATH values under "Music/" or "Podcasts/", newest additions
     * first, then keeps each path's last folder name once, in first-seen order.
     */
    fun listSubFolder() : List<String> {
        val subFolders = mutableListOf<String>()
        Debug.write("listSubFolder")
        val projection = arrayOf(
            MediaStore.Audio.AudioColumns.RELATIVE_PATH,
        )
        val query = "${MediaStore.Audio.AudioColumns.RELATIVE_PATH} like ? OR ${MediaStore.Audio.AudioColumns.RELATIVE_PATH} like ?"
        // These literal prefixes are used in the LIKE patterns instead of the Environment
        // constants used elsewhere in this class.
        val arg = arrayOf("Music/%","Podcasts/%")
        val sortOrder = "${MediaStore.Audio.AudioColumns.DATE_ADDED} DESC"
        val paths = mutableListOf<String>()
        contentResolver.query(
            MediaStore.Audio.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            ),
            projection,
            query,
            arg,
            sortOrder
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.RELATIVE_PATH))
                // Many rows share one folder, so the distinct check keeps one entry per path.
                if (! paths.contains(path)) {
                    paths.add(path)
                }
            }
            // the last path segment is the sub folder name
            for (path in paths) {
                // E.g. "Music/Radio/Show/" drops its trailing slash, splits into ["Music",
                // "Radio", "Show"], and "Show" is kept; the same name under Music and Podcasts
                // appears only once.
                val p = path.dropLast(1).split("/")
                if (! subFolders.contains(p.reversed()[0])) {
                    subFolders.add(p.reversed()[0])
                }
            }
        }
        return subFolders
    }
    /**
     * Serializes this app's audio items with Gson into filesDir/mediaItems.json, replacing any
     * earlier content.
     */
    fun saveAudioQuery(applicationContext: Context, sort: String, order: String) {
        // Lists this app's folders in the given sort and order.
        val mediaItems = audioQuery(directoryName, sort, order)
        val jsonData = mutableListOf<Map<String, Any?>>()
        for (mediaItem in mediaItems) {
            val jsonItem = mapOf(
                "id" to mediaItem.id,
                "uri" to mediaItem.uri.toString(),
                "title" to mediaItem.title,
                "dname" to mediaItem.dname,
                "album" to mediaItem.album,
                "artist" to mediaItem.artist,
                "thumbnail" to mediaItem.thumbnail
            )
            jsonData += jsonItem
        }
        val jsonSample = File(applicationContext.filesDir, "mediaItems.json")
        val writer = BufferedWriter(jsonSample.writer(), DEFAULT_BUFFER_SIZE)
        val gson = Gson()
        writer.write(gson.toJson(jsonData))
        writer.close()
    }

    /**
     * The items of folderName, sorted, appended to results once the IO load has finished.
     */
    suspend fun query(folderName: String, sort: String, order: String, results: ArrayList<Map<String, String?>>) = coroutineScope {
        // Each argument is boxed in an ObjectRef before the launch helper gets it.
        launchLoadAudioQuery(this, this@MediaStoreController, ref(folderName), ref(sort), ref(order), ref(results))
    }

    /**
     * Shared between findone, which hands it to the load helper, and queryFindone, which reads it,
     * so both must be called on the same instance.
     */
    private val foundItems = mutableListOf<Map<String, Any?>>()

    /** Loads the item with this id; queryFindone then gives it. */
    suspend fun findone(id: String) = coroutineScope {
        launchLoadAudioGetOne(this, this@MediaStoreController, id, foundItems)
    }

    /**
     * Returns a new list of entries whose "id" equals id; it is empty if nothing matching has been
     * loaded.
     */
    fun queryFindone(id: String): List<Map<String, Any?>> = foundItems.filter { it["id"] == id }

    suspend fun listSubfolder(results: ArrayList<String>) = coroutineScope {
        val queryResult = Ref.ObjectRef<Any?>()
        // join waits for the job, so queryResult.element is read only after the job has finished.
        launchQueryResultJob(this, queryResult, this@MediaStoreController).join()
        @Suppress("UNCHECKED_CAST")
        results.addAll(queryResult.element as List<String>)
    }

    /** Each of these refreshes mediaItems.json and returns once it is written. */
    suspend fun insertAfter(activity: MainActivity) = coroutineScope { launchAudioQueryJob(this, this@MediaStoreController, activity) }

    suspend fun insertPodcastAfter(activity: MainActivity) = coroutineScope { launchPodcastAudioQueryJob(this, this@MediaStoreController, activity) }

    suspend fun afterDelete(activity: MainActivity) = coroutineScope { launchSaveAllAudioQuery(this, this@MediaStoreController, activity) }

    suspend fun alterEdit(activity: MainActivity) = coroutineScope { launchSaveDefaultAudioQuery(this, this@MediaStoreController, activity) }

    /**
     * Boxes one value in a Ref.ObjectRef for the launch helpers.
     */
    private fun ref(value: Any?) = Ref.ObjectRef<Any?>().apply { element = value }

    /**
     * Uris of the rows that an interrupted audioInsert left pending in this app's folders today;
     * getAllYsidOfTodayItems gives those of earlier days.
     */
    fun getAllDateAddedOfTodayItems(): List<String> = pendingItems("${MediaStore.Audio.AudioColumns.DATE_ADDED} >= ?")

    fun getAllYsidOfTodayItems(): List<String> = pendingItems("${MediaStore.Audio.AudioColumns.DATE_ADDED} < ?")

    /**
     * Returns content URIs of pending rows located directly in this app's Music or Podcasts
     * folder, with dateSelection comparing DATE_ADDED against the start of today.
     */
    private fun pendingItems(dateSelection: String): List<String> {
        // DATE_ADDED is in epoch seconds, so local midnight is converted to seconds for the
        // comparison.
        val startOfToday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val queryArgs = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.Audio.AudioColumns.RELATIVE_PATH} IN (?, ?) AND $dateSelection")
            // The three arguments fill the two path placeholders and then the one in
            // dateSelection, in that order.
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf(relativeLocation, relativeLocationPodcasts, startOfToday.toString()))
            // MATCH_ONLY returns only pending rows, which a plain query would leave out.
            putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_ONLY)
        }
        val uris = mutableListOf<String>()
        contentResolver.query(
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            arrayOf(MediaStore.Audio.AudioColumns._ID),
            queryArgs,
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                uris += ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString()
            }
        }
        return uris
    }

    /**
     * Returns the number of rows removed; unlike audioDelete it lets any SecurityException reach
     * the caller.
     */
    fun delete(uri: String): Int = contentResolver.delete(Uri.parse(uri), null, null)

    fun deleteWriteYsidAudioFile(uri: String): Int = delete(uri)
}
