/*
 * Connects the Flutter side of the app to Android services. configureFlutterEngine registers six
 * method channels and one event channel; each handler picks a branch by method name, reads its
 * arguments from the MethodCall and answers through Result. Recording requests become JobScheduler
 * jobs for RecRadioJobService. Reservations go to ReserveManager, the audio library to
 * MediaStoreController, login data to SecureData, cover art and tags to Ffmpeg, and stop requests
 * to RecordingForegroundService as intents. Handlers build a new helper on every call, so calls
 * share only the channel fields and the margins. onActivityResult finishes edits and deletes after
 * a permission dialog, and Radio is a data class whose equality compares thumbnail bytes by
 * content.
 */
package jp.minodor.rakuradi2

import io.flutter.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle

import com.antonkarpenko.ffmpegkit.FFmpegKit
import com.ryanheise.audioservice.AudioServicePlugin

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList

import jp.minodor.rakuradi2.common.Ffmpeg
import jp.minodor.rakuradi2.common.MediaStoreController
import jp.minodor.rakuradi2.common.ReserveManager
import jp.minodor.rakuradi2.common.SecureData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainActivity : FlutterActivity(){
    /**
     * These channel references are assigned in configureFlutterEngine in the order declared; if
     * setup throws partway, the fields for channels after the failure stay null.
     */
    private var channelRecord: MethodChannel? = null
    private var channelAlarmManager: MethodChannel? = null
    private var channelMediastore: MethodChannel? = null
    private var channelSecureSharedPreferences: MethodChannel? = null
    private var channelRecording: MethodChannel? = null
    private var channelFfmpeg: MethodChannel? = null
    private var channelRecordingEvents: EventChannel? = null

    private var beforeMargin : Long = 5
    /**
     * Number of seconds added to the end time that the Dart side sends with RECORD_METHOD_SET; the
     * start time gets no margin there.
     */
    private var afterMargin : Long = 10


    /**
     * Called with the engine from provideFlutterEngine, so every channel below is bound to that
     * engine's binary messenger, and Dart code must use the same channel names to reach these
     * handlers.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Registers the plugins listed by the Flutter build on this engine before the app's own
        // channels are added.
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // One try covers all channel setup, so an exception in any channel's construction skips
        // every channel after it rather than crashing the activity.
        try {
            channelRecord = MethodChannel(
                    flutterEngine.dartExecutor.binaryMessenger,
                    CHANNEL_RECORD
            ).apply {
                // Note: this method is invoked on the main thread.
                setMethodCallHandler {
                    methodCall: MethodCall, result: MethodChannel.Result ->
                    val reserveManager = ReserveManager(this@MainActivity)
                    when (methodCall.method) {
                        RECORD_METHOD_TEST -> {
                            Debug.write("CHANNEL_RECORD TEST")
                            // The test job carries only an action of "test" and a cmd of
                            // "-version" in its extras; no recording item is attached.
                            val extras = PersistableBundle()
                            extras.putString("action", RECORD_METHOD_TEST)
                            extras.putString("cmd", "-version")


                            // A fixed job id of 9999 means a second test request replaces any
                            // pending test job instead of queuing another.
                            val localBuilder = JobInfo.Builder(
                                9999,
                                ComponentName(this@MainActivity, RecRadioJobService::class.java)
                            ).apply {
                                setExtras(extras)
                                setRequiredNetworkType( JobInfo.NETWORK_TYPE_ANY)
                                setPersisted(true)
                                // If the job asks to be rescheduled, retries start 10000 ms later
                                // and double each time, so roughly 10 s, 20 s, 40 s and so on.
                                setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                            }
                            getSystemService(JobScheduler::class.java).schedule(localBuilder.build())
                            result.success("RECORD_METHOD_TEST")
                        }
                        RECORD_METHOD_SET -> {
                            // requestid is mandatory: when it is missing the !! throws before any
                            // job is built. It is read as Number because a Dart int may arrive as
                            // Integer or Long, then narrowed with toInt.
                            val requestCode = methodCall.argument<Number>("requestid")!!.toInt()
                            val extras = PersistableBundle().apply {
                                // Any?.toString() turns a missing argument into the text "null",
                                // so action and RadioRecordingItem are always stored, possibly as
                                // that literal.
                                putString("action", methodCall.argument<Any>("action").toString())
                                putInt("requestCode", requestCode)
                                putString("RadioRecordingItem", methodCall.argument<Any>("RadioRecordingItem").toString())
                                putBoolean("isTimeFree", methodCall.argument<Boolean>("isTimeFree") ?: false)
                                // The start time is copied into the extras unchanged and only when
                                // present; no before margin is applied here.
                                if (methodCall.argument<String>("recStartDateTime") != null) putString("recStartDateTime", methodCall.argument<String>("recStartDateTime"))
                                val recEndDateTime = methodCall.argument<String>("recEndDateTime")
                                if (recEndDateTime != null){
                                    val formatter = DateTimeFormatter.ISO_DATE_TIME
                                    // ISO_DATE_TIME parsing throws on text it cannot read, which
                                    // ends the call before a job is scheduled. For a valid value,
                                    // an end of 10:00:00 with the default afterMargin of 10
                                    // becomes 10:00:10 and is written back in the same ISO form.
                                    val parsedDate: LocalDateTime? = LocalDateTime.parse(recEndDateTime, formatter)
                                    // the recording end is pushed back by the after margin
                                    if (parsedDate != null) putString("recEndDateTime", parsedDate.plusSeconds(afterMargin).format(formatter)) else putString("recEndDateTime", recEndDateTime)
                                }
                            }

                            // The job id is the reservation's requestCode, so sending the same
                            // requestid again replaces the job already scheduled under that id.
                            val localBuilder = JobInfo.Builder(
                                requestCode,
                                ComponentName(this@MainActivity, RecRadioJobService::class.java)
                            ).apply {
                                // A user-initiated job needs a network constraint, which
                                // setRequiredNetworkType below supplies; the order of the builder
                                // calls does not matter because nothing is checked until build().
                                setUserInitiated(true)
                                setExtras(extras)
                                // Persisted jobs are kept across a device reboot, which Android
                                // allows only when the app holds the boot-completed permission.
                                setPersisted(true)
                                setRequiredNetworkType( JobInfo.NETWORK_TYPE_ANY)
                            }
                            val jobScheduler = getSystemService(JobScheduler::class.java)
                            // The int returned by schedule is not checked, so the reply below is
                            // the same whether or not the job was accepted.
                            jobScheduler.schedule(localBuilder.build())

                            result.success("RECORD_METHOD_SET")
                        }
                        RECORD_METHOD_LIST -> {
                            // Returns whatever ReserveManager.list holds for the freshly created
                            // manager; the value is passed to Dart unchanged.
                            result.success(reserveManager.list)
                        }
                        RECORD_METHOD_CANCEL -> {
                            val executionId = methodCall.argument<Int>("executionId")
                            if (executionId != null ) {
                                // The Dart int is widened to Long for FFmpegKit, which cancels the
                                // running session with that execution id; no job is cancelled in
                                // JobScheduler.
                                FFmpegKit.cancel(executionId.toLong())
                                result.success("RECORD_METHOD_CANCE")
                            } else {
                                // A missing executionId is reported with error code "0" instead of
                                // a success string.
                                result.error("0", "必要な情報が取得出来ませんでした", "requestid is null")
                            }
                        }
                        RECORD_METHOD_RESET -> {
                            // Only acknowledges the call; nothing is reset on this channel.
                            result.success("RECORD_METHOD_RESET")
                        }
                        else -> {
                            // Method names not matched above tell the Dart side that the method is
                            // not implemented.
                            result.notImplemented()
                        }
                    }
                }
            }


            channelAlarmManager = MethodChannel (
                flutterEngine.dartExecutor.binaryMessenger,
                CHANNEL_ALARMMANAGER
            ).apply {
                // Note: this method is invoked on the main thread.
                setMethodCallHandler {
                    methodCall: MethodCall, result: MethodChannel.Result ->
                    val reserveManager = ReserveManager(this@MainActivity)
                    when (methodCall.method) {
                        ALARMMANAGER_METHOD_SET -> {
                            val action = methodCall.argument<Any>("action").toString()
                            // Arguments are read the same way as RECORD_METHOD_SET: requestid must
                            // be present, flags default to false, and both times may be null.
                            val requestCode = methodCall.argument<Number>("requestid")!!.toInt()
                            val item = methodCall.argument<Any>("RadioRecordingItem").toString()
                            val isTimeFree = methodCall.argument<Boolean>("isTimeFree") ?: false
                            val isReserve = methodCall.argument<Boolean>("isReserve") ?: false
                            val recStartDateTime = methodCall.argument<String>("recStartDateTime")
                            val recEndDateTime = methodCall.argument<String>("recEndDateTime")
                            // Unlike RECORD_METHOD_SET, the end time is handed over without the
                            // after margin; ReserveManager receives exactly what Dart sent.
                            reserveManager.set(action, requestCode, item, isTimeFree, isReserve, recStartDateTime, recEndDateTime)
                            result.success("ALARMMANAGER_METHOD_ONESHOT")
                        }
                        ALARMMANAGER_METHOD_LIST -> {
                            result.success(reserveManager.list)
                        }
                        ALARMMANAGER_METHOD_CANCEL -> {
                            // Both requestid and action are required; if either is missing nothing
                            // is cancelled and an error with code "0" is returned.
                            val requestId = methodCall.argument<Int>("requestid")
                            val action = methodCall.argument<String>("action")
                            if ((requestId != null) && (action != null)) {
                                reserveManager.cancel(requestId, action)
                                result.success("ALARMMANAGER_METHOD_CANCEL")
                            } else {
                                result.error("0", "必要な情報が取得出来ませんでした", "requestid is null")
                            }
                        }
                        ALARMMANAGER_METHOD_RESET -> {
                            // reSetReserveItem runs on a plain background thread, so the success
                            // reply below is sent before the reset has finished and does not
                            // report its outcome.
                            Thread {
                                reserveManager.reSetReserveItem()
                            }.start()
                            result.success("ALARMMANAGER_METHOD_RESET")
                        }
                        else -> {
                            result.notImplemented()
                        }
                    }
                }
            }



            channelMediastore = MethodChannel(
                    flutterEngine.dartExecutor.binaryMessenger,
                    CHANNEL_MEDIASTORE
            ).apply {
                // Note: this method is invoked on the main thread.
                setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result ->

                    when (methodCall.method) {
                        MEDIASTORE_METHOD_QUERY -> {
                            Debug.write("MEDIASTORE_METHOD_QUERY")

                            // Every MediaStore branch builds its own MediaStoreController over the
                            // application's ContentResolver.
                            val resolver =  applicationContext.contentResolver
                            val mediaStoreController = MediaStoreController(resolver)
                            // The list is handed to query and then returned as it stands, so
                            // whatever query adds to it becomes the reply.
                            var results = ArrayList<Map<String, String?>>()

                            var folderName: String? = methodCall.argument<Any>("folderName")?.toString()
                            var sort: String? = methodCall.argument<Any>("sort")?.toString()
                            var order: String? = methodCall.argument<Any>("order")?.toString()
                            // Missing arguments fall back to an empty folder name, an empty sort
                            // key and "desc" order.
                            if (folderName == null) folderName = ""
                            if (sort == null) sort = ""
                            if (order == null) order = "desc"
                            // runBlocking keeps the handler from returning until query completes,
                            // so results is complete when success is called.
                            runBlocking {
                                mediaStoreController.query(folderName, sort, order, results)
                            }

                            result.success(results)
                        }

                        MEDIASTORE_METHOD_GET_THUMBNAIL -> {
                            // getThumbnails runs to completion inside runBlocking and its return
                            // value is sent back to Dart unchanged.
                            val byteArrayString = runBlocking { getThumbnails(methodCall, this@MainActivity) }

                            result.success(byteArrayString)

                        }
                        MEDIASTORE_METHOD_INSERT_PODCAST -> {
                            val folderName = methodCall.argument<Any>("folderName").toString()
                            val inputPath = methodCall.argument<Any>("inputPath").toString()


                            val resolver =  applicationContext.contentResolver
                            val mediaStoreController = MediaStoreController(resolver)
                            // audioInsert runs first and its returned uri is the reply;
                            // insertPodcastAfter runs only after the insert and must finish before
                            // the reply is sent.
                            val insertedUri = mediaStoreController.audioInsert(inputPath, folderName, isPodcast = true)
                            runBlocking { mediaStoreController.insertPodcastAfter(this@MainActivity) }

                            result.success(insertedUri)

                        }
                        MEDIASTORE_METHOD_INSERT -> {
                            val folderName = methodCall.argument<Any>("folderName").toString()
                            val inputPath = methodCall.argument<Any>("inputPath").toString()


                            val resolver =  applicationContext.contentResolver
                            val mediaStoreController = MediaStoreController(resolver)
                            // Same sequence as the podcast insert, but with isPodcast false and
                            // insertAfter as the follow-up step.
                            val insertedUri = mediaStoreController.audioInsert(inputPath, folderName, isPodcast = false)
                            runBlocking { mediaStoreController.insertAfter(this@MainActivity) }

                            result.success(insertedUri)
                        }
                        MEDIASTORE_METHOD_GETONE -> {
                            Debug.write("MEDIASTORE_METHOD_GETONE")

                            // A missing id becomes the text "null" and is still passed to the
                            // lookups.
                            val id : String = methodCall.argument<Any>("id").toString()
                            val resolver =  applicationContext.contentResolver
                            val mediaStoreController = MediaStoreController(resolver)
                            val results = ArrayList<Map<String, Any?>>()
                            runBlocking {
                                // findone runs first and its return value is discarded; only the
                                // rows from queryFindone are added to the reply.
                                mediaStoreController.findone(id)
                                results.addAll(mediaStoreController.queryFindone(id))
                            }


                            result.success(results)
                        }
                        MEDIASTORE_METHOD_DELETE -> {
                            val resolver =  applicationContext.contentResolver
                            val uri  = methodCall.argument<Any>("uri").toString()
                            val mediaStoreController = MediaStoreController(resolver)

                            // The reply is the count returned by audioDelete; afterDelete then
                            // runs to completion before that count is sent.
                            val deleteCount = mediaStoreController.audioDelete(uri, this@MainActivity)
                            runBlocking { mediaStoreController.afterDelete(this@MainActivity) }

                            result.success(deleteCount)
                        }
                        MEDIASTORE_METHOD_LIST_SUBFOLDER -> {
                            Debug.write("MEDIASTORE_METHOD_LIST_SUBFOLDER")
                            // The list is filled by listSubfolder inside runBlocking and returned
                            // as is.
                            var results = ArrayList<String>()
                            val resolver =  applicationContext.contentResolver
                            val mediaStoreController = MediaStoreController(resolver)
                            runBlocking { mediaStoreController.listSubfolder(results) }
                            result.success(results)
                        }
                        MEDIASTORE_METHOD_EDIT_TITLE -> {
                            var uri = methodCall.argument<Any>("uri").toString()
                            val dname = methodCall.argument<Any>("dname").toString()
                            val title = methodCall.argument<Any>("title").toString()
                            val resolver = applicationContext.contentResolver
                            val mediaStoreController = MediaStoreController(resolver)
                            // editTitle gets both the activity and the application context; its
                            // return value is the reply, and alterEdit runs afterwards before
                            // replying.
                            val editResult = mediaStoreController.editTitle(uri, title, dname, this@MainActivity, applicationContext)
                            runBlocking { mediaStoreController.alterEdit(this@MainActivity) }
                            result.success(editResult)
                        }

                        MEDIASTORE_METHOD_TEST -> {
                            // Only writes a debug log line and replies with null.
                            Log.d("Rakuradi2_Log", "TEST")
                            result.success(null)
                        }

                        else -> {
                            result.notImplemented()
                        }
                    }
                }
            }

            channelSecureSharedPreferences = MethodChannel(
                    flutterEngine.dartExecutor.binaryMessenger,
                    CHANNEL_SECUREDSHAREDPREFERENCES
            ).apply {
                // Note: this method is invoked on the main thread.
                setMethodCallHandler {
                    methodCall:MethodCall, result:MethodChannel.Result ->
                    val secureData = SecureData(this@MainActivity)
                    when (methodCall.method) {
                        SECURE_LOGIN_RADIKO_GET -> {
                            // The stored Radiko login is returned in whatever form
                            // SecureData.loginRadiko provides.
                            result.success(secureData.loginRadiko)
                        }
                        SECURE_LOGIN_RADIKO_SET -> {
                            // Missing email or password arguments are stored as the text "null";
                            // the reply is always true once setLoginRadiko returns.
                            secureData.setLoginRadiko(
                                    methodCall.argument<Any>("login_radiko_email").toString(),
                                    methodCall.argument<Any>("login_radiko_password").toString()
                            )
                            result.success(true)
                        }
                        else -> {
                            result.notImplemented()
                        }
                    }
                }
            }


            channelRecording = MethodChannel(
                    flutterEngine.dartExecutor.binaryMessenger,
                    CHANNEL_RECORDING
            ).apply {
                setMethodCallHandler {
                    methodCall: MethodCall, result: MethodChannel.Result ->
                    when (methodCall.method) {
                        RECORDING_METHOD_STOP -> {
                            val executionId = methodCall.argument<Int>("executionId")
                            // Only a positive executionId sends the CANCEL intent; zero, negative
                            // or missing ids are ignored, and the reply is null in every case.
                            if (executionId != null && executionId > 0) {
                                val cancelIntent = Intent(this@MainActivity, RecordingForegroundService::class.java).apply {
                                    action = "CANCEL"
                                    putExtra("executionId", executionId)
                                }
                                // The stop request is delivered to RecordingForegroundService as a
                                // CANCEL action carrying the execution id; this handler does not
                                // cancel anything itself.
                                this@MainActivity.startForegroundService(cancelIntent)
                            }
                            result.success(null)
                        }
                        RECORDING_METHOD_LIST_CLEAN -> {
                            Debug.write("RECORDING_METHOD_LIST_CLEAN")
                            try {
                                // File.delete returns false rather than throwing when a file does
                                // not exist, so the catch only logs other errors; the reply is
                                // null either way.
                                File(this@MainActivity.applicationContext.filesDir, "recordingItem").delete()
                                File(this@MainActivity.applicationContext.filesDir, "fsRecordingItem").delete()

                            } catch (e: Exception) {
                                Debug.write(e)
                            }
                            result.success(null)
                        }
                        else -> {
                            result.notImplemented()
                        }
                    }
                }
            }
                channelFfmpeg = MethodChannel (
                    flutterEngine.dartExecutor.binaryMessenger,
                    CHANNEL_FFMPEG
                ).apply {
                    // Note: this method is invoked on the main thread.
                    setMethodCallHandler {
                        methodCall: MethodCall, result: MethodChannel.Result ->
                        Debug.write("channelFFMPEG")
                        when (methodCall.method) {
                            FFMPEG_METHOD_ADDCOVERART -> {
                                try {
                                    // All three arguments must be present; if any is missing the
                                    // reply is false and Ffmpeg is not called.
                                    val audioFile:String? = methodCall.argument<String>("audiofile")
                                    val imageFile:String? = methodCall.argument<String>("imagefile")
                                    val metadata:String? = methodCall.argument<String>("metadata")

                                    // metadata entries are joined with "|||"
                                    if ((audioFile != null) && (imageFile != null) && (metadata != null)) {
                                        // The metadata string is split on "|||", so
                                        // "title=A|||artist=B" becomes the two entries "title=A"
                                        // and "artist=B".
                                        Ffmpeg().addCoverArtFromUri(File(audioFile), imageFile, metadata.split("|||"))
                                        result.success(true)
                                    } else result.success(false)
                                } catch (e: Exception) {
                                    // Any exception from argument reading or Ffmpeg is logged and
                                    // turned into a false reply, never a channel error.
                                    Debug.write(e)
                                    result.success(false)
                                }
                            }
                            FFMPEG_METHOD_ADDMETADATA -> {
                                Debug.write("FFMPEG_METHOD_ADDMETADATA")
                                try {
                                    val audioFile:String? = methodCall.argument<String>("audiofile")
                                    val metadata:String? = methodCall.argument<String>("metadata")

                                    if (audioFile != null && metadata != null) {
                                        // Same splitting and null rules as the cover art branch,
                                        // without an image file.
                                        Ffmpeg().addmetadata(File(audioFile), metadata.split("|||"))
                                        result.success(true)
                                    } else result.success(false)
                                } catch (e: Exception) {
                                    Debug.write(e)
                                    result.success(false)
                                }

                            }
                            else -> {
                                // Method names other than the two above are reported as not
                                // implemented.
                                result.notImplemented()
                            }
                        }
                    }
                }

            // While listened to, the handler sends the recording status files every second.
            channelRecordingEvents = EventChannel (
                    flutterEngine.dartExecutor.binaryMessenger,
                    CHANNEL_RECORDINGEVENTS
            ).apply {
                // Note: this method is invoked on the main thread.
                setStreamHandler(RecordingStreamHandler(this@MainActivity))
            }

        } catch (e: Exception) {
            // Only the stack trace is logged; channels not reached before the failure stay
            // unregistered and their fields stay null.
            Debug.write(e.stackTraceToString())
        }

    }

    /**
     * Finishes a delete or title edit after the user answers a system dialog started with one of
     * the two request codes in the companion object.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed dialogs are ignored, so the pending delete or edit is simply
        // dropped.
        if (resultCode == Activity.RESULT_OK) {
            var uri: String? = null

            when (requestCode) {
                PERMISSIONS_GRANTED_ONRESULT_REQUEST_DELETE -> {
                    // The uri is read from the activity's intent extras, and a null or empty uri
                    // skips the delete.
                    uri = intent.extras?.getString("uri", "")
                    if (!uri.isNullOrEmpty()) {

                        val resolver =  applicationContext.contentResolver
                        val mediaStoreController = MediaStoreController(resolver)
                        // The delete count returned here is not used, and nothing is sent back to
                        // Dart from this path.
                        mediaStoreController.audioDelete(uri, this@MainActivity)
                    }
                }
                PERMISSIONS_GRANTED_ONRESULT_REQUEST_EDIT -> {
                    val resolver =  applicationContext.contentResolver
                    val mediaStoreController = MediaStoreController(resolver)
                    uri = intent.extras?.getString("uri", "")
                    val  title = intent.extras?.getString("title") ?: ""
                    val dname = intent.extras?.getString("dname") ?: ""
                    // The edit runs only when uri, dname and title are all non-empty; otherwise
                    // the method returns without any action.
                    if (uri.isNullOrEmpty()) return
                    if (dname.isEmpty()) return
                    if (title.isEmpty()) return

                    // The result of editTitle is not reported to Dart from this path.
                    mediaStoreController.editTitle(uri, title, dname, this@MainActivity, applicationContext)
                }
            }
        }
    }

    override fun onStop() {
        // A new CoroutineScope is made on every stop and not tied to the activity, so the launched
        // save is not cancelled when the activity is destroyed.
        Debug.write("onStop")
        // saveAudioQueryOnStop runs on Dispatchers.IO, so onStop returns without waiting for it.
        CoroutineScope(Dispatchers.IO).launch { saveAudioQueryOnStop() }

        // The save is launched before the superclass's onStop runs.
        super.onStop()
    }


    /**
     * The engine comes from AudioServicePlugin instead of being created by the activity, so the
     * channels registered in configureFlutterEngine live on that engine.
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        return AudioServicePlugin.getFlutterEngine(context)
    }


    companion object {
        const val PERMISSIONS_REQUEST = 5963

        /**
         * Request codes matched in onActivityResult to tell an edit result from a delete result.
         */
        const val PERMISSIONS_GRANTED_ONRESULT_REQUEST_EDIT = 4148
        const val PERMISSIONS_GRANTED_ONRESULT_REQUEST_DELETE = 4147
        private const val SECURE_LOGIN_RADIKO_GET = "login_radiko_get";
        private const val SECURE_LOGIN_RADIKO_SET = "login_radiko_set";

        /**
         * Method names only need to be unique within one channel, so "set", "list", "cancel" and
         * "reset" are reused on the record and alarmmanager channels without clashing.
         */
        private const val ALARMMANAGER_METHOD_SET = "set"

        private const val FFMPEG_METHOD_ADDMETADATA = "addmetadata"
        private const val FFMPEG_METHOD_ADDCOVERART = "addcoverart"
        private const val FFMPEG_METHOD_TEST = "test"
        private const val RECORDING_METHOD_STOP = "stop"
        private const val RECORDING_METHOD_LIST_CLEAN = "listclean"


        private const val MEDIASTORE_METHOD_QUERY = "query"
        private const val MEDIASTORE_METHOD_EDIT_TITLE = "editTitle"
        private const val MEDIASTORE_METHOD_LIST_SUBFOLDER = "listSubFolder"
        private const val MEDIASTORE_METHOD_DELETE = "delete"
        private const val MEDIASTORE_METHOD_INSERT = "insert"
        private const val MEDIASTORE_METHOD_INSERT_PODCAST = "insert_podcast"
        private const val MEDIASTORE_METHOD_GETONE = "getOne"
        private const val MEDIASTORE_METHOD_GET_THUMBNAIL = "getthumbnail"
        private const val MEDIASTORE_METHOD_TEST = "test"



        private const val ALARMMANAGER_METHOD_LIST = "list"
        private const val ALARMMANAGER_METHOD_RESET = "reset"
        private const val ALARMMANAGER_METHOD_CANCEL = "cancel"

        private const val RECORD_METHOD_CANCEL = "cancel"
        private const val RECORD_METHOD_LIST = "list"
        private const val RECORD_METHOD_RESET = "reset"
        private const val RECORD_METHOD_SET = "set"
        private const val RECORD_METHOD_TEST = "test"

        /**
         * Channel names must match the strings used on the Dart side exactly, or calls from Dart
         * find no handler.
         */
        private const val CHANNEL_RECORDINGEVENTS = "jp.minodor.rakuradi2/recordingevents"
        private const val CHANNEL_RECORDING = "jp.minodor.rakuradi2/recording"
        private const val CHANNEL_SECUREDSHAREDPREFERENCES = "jp.minodor.rakuradi2/securedsharedpreferences"
        private const val CHANNEL_MEDIASTORE = "jp.minodor.rakuradi2/mediastore"
        private const val CHANNEL_ALARMMANAGER = "jp.minodor.rakuradi2/alarmmanager"
        private const val CHANNEL_RECORD = "jp.minodor.rakuradi2/record"
        private const val CHANNEL_FFMPEG = "jp.minodor.rakuradi2/ffmpeg"

    }

    /**
     * Holds one audio entry; equals and hashCode are written out because a data class would
     * compare the ByteArray thumbnail by reference.
     */
    data class Radio(
            val id: String,
            val uri: Uri?,
            val title: String?,
            val dname: String?,
            val album: String?,
            val artist: String?,
            val thumbnail: ByteArray?,
    ) {
        /**
         * Two Radio values are equal only when both are exactly Radio and every field matches,
         * thumbnails included.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Radio

            if (id != other.id) return false
            if (uri != other.uri) return false
            if (title != other.title) return false
            if (dname != other.dname) return false
            if (album != other.album) return false
            if (artist != other.artist) return false
            // thumbnails are compared by content
            if (thumbnail != null) {
                if (other.thumbnail == null) return false
                // contentEquals compares bytes, so two separate arrays holding 1 and 2 count as
                // equal.
                if (!thumbnail.contentEquals(other.thumbnail)) return false
            } else if (other.thumbnail != null) return false

            return true
        }

        /**
         * Combines each field with the usual multiply-by-31 chain; null fields contribute 0, which
         * keeps the hash consistent with equals.
         */
        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + (uri?.hashCode() ?: 0)
            result = 31 * result + (title?.hashCode() ?: 0)
            result = 31 * result + (dname?.hashCode() ?: 0)
            result = 31 * result + (album?.hashCode() ?: 0)
            result = 31 * result + (artist?.hashCode() ?: 0)
            // contentHashCode hashes the bytes, so equal thumbnails in different arrays give the
            // same hash, as equals requires.
            result = 31 * result + (thumbnail?.contentHashCode() ?: 0)
            return result
        }
    }
}
