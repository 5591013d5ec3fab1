/*
 * Runs radio recordings as an Android foreground service. Each start intent carries a JSON
 * RadioRecordingItem and one of three record actions (HLS, time-free, WebSocket) or a cancel
 * action. A record action parses the item, builds a cache file name and title/artist/album
 * metadata, drops the matching reservation through ReserveManager and hands the work to RecRadio
 * on a new thread. RecRadio's callbacks drive the rest: start registers the item in recordingList
 * under its FFmpeg execution id, recording updates the progress notifications, and finished,
 * cancel and failure finalize, discard or restart it. Changes to recordingList are mirrored to the
 * fsRecordingItem JSON file, finished items are merged, tagged and inserted into MediaStore, and
 * most end paths stop the service once Ffmpeg.isRunning() is false.
 */
package jp.minodor.rakuradi2

import android.app.ActivityManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.antonkarpenko.ffmpegkit.FFmpegKit
import com.antonkarpenko.ffmpegkit.Statistics
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.gson.Gson

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap

import jp.minodor.rakuradi2.common.Ffmpeg
import jp.minodor.rakuradi2.common.MediaStoreController
import jp.minodor.rakuradi2.common.NetworkConnectionState
import jp.minodor.rakuradi2.common.RadioRecordingItem
import jp.minodor.rakuradi2.common.RecRadio
import jp.minodor.rakuradi2.common.ReserveManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * onCreate moves the service into the foreground and takes a wake lock. onStartCommand can then
 * run many times on the same instance, so several recordings at once share this object's
 * recordingList, radiko and notification channel.
 */
class RecordingForegroundService : Service() {
    /**
     * The three record actions pick the branch in onStartCommand, and each branch sets a different
     * default for hasEnd and a different file layout.
     */
    private val actionRecordHls = "record_hls"
    private val actionRecordTimefree = "record_timefree"
    private val actionRecordWebSocket = "record_websocket"
    /**
     * The same string is set as the action of the cancel-button broadcast built in
     * notificationRecording, and onStartCommand matches it to stop a single execution.
     */
    private val actionCancel = "CANCEL"

    /**
     * The single id passed to every startForeground call, so each call replaces the one ongoing
     * service notification. Per-recording notifications are posted under executionId + 1000
     * instead.
     */
    private val notifId = 1919
    private val notifChannelId = "recordingNotification"

    /**
     * Holds the live recordings keyed by FFmpeg execution id. It is read and written from the main
     * thread, from the worker threads started in onStartCommand and in re-recording, and from the
     * RecRadio callbacks. A concurrent map keeps those accesses from corrupting it.
     */
    private val recordingList = ConcurrentHashMap<Int, RadioRecordingItem>()
    /**
     * Sub-folder of cacheDir where recordings are written. HLS and WebSocket items get their own
     * segment folder inside it, while time-free items write straight into it.
     */
    private val saveDirName = "fsrecording"
    /**
     * One Radiko instance serves every recording. setStopRegetToken(true) on cancel therefore
     * applies to all of them, not just to the canceled one.
     */
    private val radiko = Radiko()

    /**
     * Only initialized when onCreate gets as far as newWakeLock; onDestroy checks isInitialized
     * before touching it.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * Binding is not supported, and any bind request that reaches the service throws here.
     */
    override fun onBind(intent: Intent): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }
    override fun onCreate() {
        super.onCreate()
        Debug.write("onCreate")
        try {
            notificationServiceInit()
            val notification = notificationService(this@RecordingForegroundService, "録音サービスを起動してます")
            // The three-argument overload with FOREGROUND_SERVICE_TYPE_DATA_SYNC is used only from
            // API 33 (TIRAMISU) on. Older releases use the untyped call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startForeground(notifId, notification)
            } else {
                startForeground(notifId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            }

            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Rakuradi2::Wakelock")
            // The timeout is 24 × 60 × 60 × 1000 = 86,400,000 ms, so the lock frees itself after a
            // day even if onDestroy never runs.
            wakeLock.acquire(24L * 60L * 60L * 1000L)
        } catch (e: ForegroundServiceStartNotAllowedException) {
            if (e.message.toString().contains("Time limit already exhausted")) {
                // The notice says that six hours of recording in 24 hours hit the Android limit.
                // notificationMessage adds 1000, so it is posted under id 11001.
                notificationMessage(this, "予約録音の開始が出来ませんでした", "24時間以内に合計6時間録音が実行された為、Android制限により予約録音の実行は出来ません", 10001)
            }
        } catch (e: Exception) {
            // Any other failure is only logged. The service stays created, possibly without a
            // foreground notification or wake lock.
            Debug.write(e)
        }
    }
    override fun onDestroy() {
        Debug.write("onDestroy")
        try {
            // Clears every per-execution cancel flag in IsWsRecCanceled, so flags from this run
            // cannot affect the next instance.
            val prefManager = getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE)
            // Clears the interrupt status of the calling thread before the preference edit.
            Thread.interrupted()
            prefManager.edit().clear().apply()
        } catch (e: Exception) {}
        // The lock may already have expired through its 24-hour timeout, so isHeld is checked to
        // avoid releasing a lock that is no longer held.
        if (::wakeLock.isInitialized && wakeLock.isHeld) wakeLock.release()
        super.onDestroy()
    }
    /**
     * Every path returns START_STICKY. If the system restarts the service with a null intent,
     * action is null, no branch matches and nothing is recorded.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Debug.write("onStartCommand")
        try {
            // Resolves to <cacheDir>/fsrecording. Every branch below builds its file paths under
            // it.
            val saveCacheFileDirPath = Paths.get(cacheDir.absolutePath, saveDirName)
            // The channel is made again here because onCreate may have failed before creating it.
            // notificationServiceInit does nothing when the channel already exists.
            notificationServiceInit()
            val notification = notificationService(this, "録音準備中")
            val action = intent?.action
            Debug.write("action : " + action)
            Log.d("Rakuradi2_Log", "action : " + action)

            // Output extension for HLS and time-free recordings. The WebSocket branch uses opus
            // for its segments instead.
            val ext: String = "m4a"
            // Decides how the finished callback treats the item: true finalizes the file, false
            // starts another segment.
            var hasEnd: Boolean
            when (action) {
                actionRecordHls -> {
                    startForeground(notifId, notification)
                    // recording
                    var recItem : RadioRecordingItem? = null
                    try {
                        //get recordingItem
                        val json = intent!!.getStringExtra("RadioRecordingItem").toString()
                        recItem = jacksonObjectMapper().readValue<RadioRecordingItem>(json)
                        // A missing requestCode becomes 0, and that value is passed to
                        // ReserveManager.deleteItem later.
                        val requestCode = if (intent.hasExtra("requestCode")) intent.getIntExtra("requestCode", 0) else 0
                        recItem.requestCode = requestCode
                        if (intent.hasExtra("recEndDateTime")) {
                            // The end time must be ISO_DATE_TIME text. recordingCallBackRecording
                            // cancels the execution on the first progress callback after this
                            // moment.
                            val recEndDateTime = LocalDateTime.parse(intent.getStringExtra("recEndDateTime").toString(), DateTimeFormatter.ISO_DATE_TIME)
                            recItem.recEndDateTime = recEndDateTime
                        }
                        // The title is made file-name safe once here. The later calls on it change
                        // nothing, because none of the full-width characters produced is itself
                        // replaced.
                        recItem.title = convertIntoFullFromHalfKigouForFileName(recItem.title)
                        hasEnd = false
                        // Only radiruOnDemand items are treated as having a fixed end. Radiko and
                        // every other service stay open-ended and are re-recorded whenever a
                        // segment finishes.
                        if (recItem.service == "radiko") {
                            hasEnd = false
                        } else if (recItem.service == "radiruOnDemand") {
                            hasEnd = true
                        }
                        recItem.hasEnd = hasEnd
                    } catch (e: Exception) {
                        Debug.write(e)
                        // Error ids are random in 9000..9999 and show up as 10000..10999 after the
                        // +1000 offset, so several failures do not replace each other.
                        notificationError(this, "エラー(2)", e.stackTraceToString(), (9000..9999).random())
                    }
                    // Token lookup, playlist requests and the recording itself run on a new
                    // thread, off the main thread that calls onStartCommand.
                    recItem?.let { recitem ->
                        Thread {
                            if (recitem.service == "radiko") {
                                //Radikoの処理

                                val hlsInfo = radiko.getHlsUrlV3(this, recitem.stationId, recitem.areaId, resources.assets)
                                var streamUrl = recitem.streamUrl
                                if (hlsInfo.containsKey("streamUrl")) {
                                    if (!hlsInfo["streamUrl"].isNullOrEmpty()) {
                                        streamUrl = hlsInfo["streamUrl"].toString()
                                    }
                                }
                                Debug.write(streamUrl)
                                var token = ""
                                if (hlsInfo.containsKey("token")) {
                                    if (!hlsInfo["token"].isNullOrEmpty()) {
                                        token = hlsInfo["token"].toString()
                                    }
                                }
                                if (token.isEmpty()) {
                                    token = radiko.getToken(this, recitem.areaId, resources.assets)
                                }
                                // Recording starts only when both a stream URL and a token are
                                // known. Otherwise a fixed-id error notification is shown and the
                                // item is dropped.
                                if (streamUrl.length > 0 && token.length > 0) {
                                    val formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                                    // For example, station "TBS" with title "Morning" becomes
                                    // TBS_Morning_ followed by the 14-digit yyyyMMddHHmmss stamp.
                                    // take(65) caps the title part at 65 characters.
                                    val saveFileName = "${recitem.stationId}_${convertIntoFullFromHalfKigouForFileName(recitem.title).take(65)}_${LocalDateTime.now().format(formatter)}"
                                    // Each recording gets its own folder named after the file.
                                    // Segments 1.m4a, 2.m4a and so on are written inside it, and
                                    // the finished callback merges them into recitem.fileName in
                                    // fsrecording.
                                    val saveCacheDirPath = Paths.get(saveCacheFileDirPath.toString(), saveFileName)
                                    recitem.fileName = saveFileName + "." + ext
                                    // The first segment is always named 1; re-recording turns it
                                    // into 2, 3 and so on. Because this differs from
                                    // recitem.fileName, the finished callback always runs
                                    // concatFiles for this branch.
                                    val concatFileName = "1." + ext
                                    val metaItems = mutableListOf<String>()
                                    if (recitem.title.isNotEmpty()) {
                                        metaItems.add("title=${convertIntoFullFromHalfKigouForFileName(recitem.title)}")
                                    }
                                    if (recitem.pfm.isNotEmpty()) {
                                        metaItems.add("artist=${recitem.pfm}")
                                    }
                                    if (recitem.stationName.isNotEmpty()) {
                                        metaItems.add("album=${recitem.stationName}")
                                    }
                                    val reserveManager = ReserveManager(this)
                                    // The reservation is deleted before recording starts, so it is
                                    // gone even if the recording later fails.
                                    reserveManager.deleteItem(recitem.requestCode)
                                    recRadio(this, recitem, streamUrl, token, saveCacheDirPath.toString(), concatFileName,  metaItems)
                                } else {
                                    notificationError(this, "エラー(1)", "ラジオ配信サーバーから情報が得られませんでした", 9999)
                                }
                            } else {
                                //その他の処理
                                val formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                                var saveFileName = "${recitem.stationId}_${convertIntoFullFromHalfKigouForFileName(recitem.title).take(65)}_${LocalDateTime.now().format(formatter)}"
                                // A fixed-end item also carries its starttime, with the capture
                                // stamp in parentheses, so repeat broadcasts of one programme get
                                // distinct names.
                                if (recitem.hasEnd) {
                                    saveFileName = "${recitem.stationId}_${convertIntoFullFromHalfKigouForFileName(recitem.title).take(65)}_${recitem.starttime}(${LocalDateTime.now().format(formatter)})"
                                }
                                val saveCacheDirPath = Paths.get(saveCacheFileDirPath.toString(), saveFileName)
                                recitem.fileName = saveFileName + "." + ext
                                val concatFileName = "1." + ext
                                val metaItems = mutableListOf<String>()
                                if (recitem.title.isNotEmpty()) {
                                    metaItems.add("title=${recitem.title}")
                                }
                                if (recitem.pfm.isNotEmpty()) {
                                    metaItems.add("artist=${recitem.pfm}")
                                }
                                if (recitem.stationName.isNotEmpty()) {
                                    metaItems.add("album=${recitem.stationName}")
                                }
                                val reserveManager = ReserveManager(this)
                                reserveManager.deleteItem(recitem.requestCode)
                                // Services other than radiko are recorded with an empty token.
                                recRadio(this, recitem, recitem.streamUrl, "", saveCacheDirPath.toString(), concatFileName,  metaItems)
                            }
                        }.start()
                    }
                }
                actionRecordTimefree -> {
                    startForeground(notifId, notification)
                    // recording
                    var recItem : RadioRecordingItem? = null
                    try {
                        //get recordingItem
                        val json = intent!!.getStringExtra("RadioRecordingItem").toString()
                        recItem = jacksonObjectMapper().readValue<RadioRecordingItem>(json)
                        recItem.title = convertIntoFullFromHalfKigouForFileName(recItem.title)
                        // Time-free items always have a fixed end, so the finished callback
                        // finalizes them and a cancel deletes the partial file.
                        recItem.hasEnd = true
                        val requestCode = if (intent.hasExtra("requestCode")) intent.getIntExtra("requestCode", 0) else 0
                        recItem.requestCode = requestCode
                    } catch (e: Exception) {
                        Debug.write(e)
                        notificationError(this, "エラー(2)", "${e.message} \n ${e.stackTraceToString()}", 9999)
                    }
                    recItem?.let { recitem ->
                        Thread {
                            val formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                            // The name carries the programme start ft, followed by the capture
                            // stamp in parentheses.
                            val saveFileName = "${recitem.stationId}_${convertIntoFullFromHalfKigouForFileName(recitem.title).take(65)}_${recitem.ft}(${LocalDateTime.now().format(formatter)})"
                            recitem.fileName = saveFileName + "." + ext
                            // The segment name equals the final name, and the save folder is
                            // fsrecording itself. The finished callback therefore sees matching
                            // names, skips concatFiles and keeps a count of 1.
                            val concatFileName = recitem.fileName
                            val metaItems = mutableListOf<String>()
                            if (recitem.title.isNotEmpty()) {
                                metaItems.add("title=${convertIntoFullFromHalfKigouForFileName(recitem.title)}")
                            }
                            if (recitem.pfm.isNotEmpty()) {
                                metaItems.add("artist=${convertIntoFullFromHalfKigouForFileName(recitem.pfm)}")
                            }
                            if (recitem.stationName.isNotEmpty()) {
                                metaItems.add("album=${convertIntoFullFromHalfKigouForFileName(recitem.stationName)}")
                            }
                            val token: String
                            // A stream URL already pointing at this time-free playlist is used
                            // with the token stored in the item. Any other URL is rebuilt from
                            // stationId, ft and to, and a fresh token is requested.
                            if (recitem.streamUrl.contains("tf-f-rpaa-radiko.smartstream.ne.jp/tf/playlist.m3u8")) {
                                token = recitem.token
                            } else {
                                recitem.streamUrl = radiko.buildTimeFreePlaylistApiUrlV2(recitem.stationId, recitem.ft, recitem.to)
                                token = radiko.getToken(this, recitem.areaId, resources.assets)
                            }
                            val reserveManager = ReserveManager(this)
                            reserveManager.deleteItem(recitem.requestCode)
                            // The output goes straight into fsrecording, not into a per-recording
                            // folder.
                            recRadio(this, recitem, recitem.streamUrl, token, saveCacheFileDirPath.toString(), concatFileName,  metaItems)
                        }.start()
                    }
                }
                actionRecordWebSocket -> {
                    startForeground(notifId, notification)
                    var recItem : RadioRecordingItem? = null
                    try {
                        //get recordingItem
                        val json = intent!!.getStringExtra("RadioRecordingItem").toString()
                        recItem = jacksonObjectMapper().readValue<RadioRecordingItem>(json)
                        recItem.title = convertIntoFullFromHalfKigouForFileName(recItem.title)
                        val requestCode = if (intent.hasExtra("requestCode")) intent.getIntExtra("requestCode", 0) else 0
                        recItem.requestCode = requestCode
                        if (intent.hasExtra("recEndDateTime")) {
                            val recEndDateTime = LocalDateTime.parse(intent.getStringExtra("recEndDateTime").toString(), DateTimeFormatter.ISO_DATE_TIME)
                            recItem.recEndDateTime = recEndDateTime
                        }
                        // WebSocket items are always open-ended, so a finished segment is followed
                        // by re-recording and a user stop is finalized rather than discarded.
                        recItem.hasEnd = false
                    } catch (e: Exception) {
                        Debug.write(e)
                        notificationError(this, "エラー(2)", e.stackTraceToString(), (9000..9999).random())
                    }
                    recItem?.let { recitem ->
                        Thread {
                            // Only items whose service is jcba are recorded. For any other service
                            // the thread ends without recording or notifying.
                            if (recitem.service == "jcba") {
                                val formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                                var saveFileName = "${recitem.stationId}_${convertIntoFullFromHalfKigouForFileName(recitem.title).take(65)}_${LocalDateTime.now().format(formatter)}"
                                if (recitem.hasEnd) {
                                    saveFileName = "${recitem.stationId}_${convertIntoFullFromHalfKigouForFileName(recitem.title).take(65)}_${recitem.starttime}(${LocalDateTime.now().format(formatter)})"
                                }
                                val saveCacheDirPath = Paths.get(saveCacheFileDirPath.toString(), saveFileName)
                                // Segments are opus files, and newFileNameFileCnt turns the
                                // extension of the merged output into m4a.
                                recitem.fileName = saveFileName + "." + "opus"
                                val concatFileName = "1." + "opus"
                                val metaItems = mutableListOf<String>()
                                if (recitem.title.isNotEmpty()) {
                                    metaItems.add("title=${convertIntoFullFromHalfKigouForFileName(recitem.title)}")
                                }
                                if (recitem.pfm.isNotEmpty()) {
                                    metaItems.add("artist=${convertIntoFullFromHalfKigouForFileName(recitem.pfm)}")
                                }
                                if (recitem.stationName.isNotEmpty()) {
                                    metaItems.add("album=${convertIntoFullFromHalfKigouForFileName(recitem.stationName)}")
                                }

                                val reserveManager = ReserveManager(this)
                                reserveManager.deleteItem(recitem.requestCode)
                                recWebSocket(this, recitem, recitem.streamUrl, "", saveCacheDirPath.toString(), concatFileName,  metaItems)
                            }
                        }.start()
                    }
                }
                actionCancel -> {
                    Debug.write("actionCancel")
                    // Stops radiko token re-fetching for the shared instance before the execution
                    // is canceled.
                    radiko.setStopRegetToken(true)
                    val extras = intent!!.extras
                    // A missing executionId gives 0. No map entry is then flagged and
                    // FFmpegKit.cancel is skipped.
                    val executionId = extras?.getInt("executionId", 0) ?: 0
                    // isCanceled makes recordingCallBackRecording return early, so the progress
                    // notification is not redrawn over the "終了処理中" (finishing) notice below.
                    recordingList[executionId]?.isCanceled = true
                    recordingList[executionId]?.isForegroundService = true
                    val canceledItem = recordingList[executionId]
                    // Progress 100 of 100 with addCancelButton false gives a notification without
                    // the stop button that the user can clear.
                    notificationRecording(this, if (canceledItem != null) "終了処理中：${canceledItem.title}" else "終了処理中", "", executionId, 100,100,false, false)
                    if (executionId > 0) {
                        FFmpegKit.cancel(executionId.toLong())
                    }
                    // foreground canceled
                    val prefManager = getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE)
                    // Only an execution already listed in IsWsRecCanceled gets its flag set to
                    // true. Unknown ids never add a key, so an empty preference store still means
                    // no flagged executions.
                    if (prefManager.contains(executionId.toString())) {
                        val editSysPref = prefManager.edit()
                        editSysPref.putBoolean(executionId.toString(), true)
                        editSysPref.apply()
                    }
                    // With nothing running there is no callback left to tidy up, so the JSON
                    // snapshot is deleted here.
                    if(!Ffmpeg.isRunning()) {
                        deleteRecordingItemJson()
                        return START_STICKY
                    }
                }
            }
        } catch (e: ForegroundServiceStartNotAllowedException) {
            if (e.message.toString().contains("Time limit already exhausted")) {
                notificationMessage(this, "予約録音の開始が出来ませんでした", "24時間以内に合計6時間録音が実行された為、Android制限により予約録音の実行は出来ません", 10001)
            }
        } catch (e: Exception) {
            Debug.write(e)
            notificationError(this, "エラー(1)", "${e.message} \n ${e.stackTraceToString()}", 9999)
        }
        return START_STICKY
    }
    /**
     * Called by the system when this foreground service type has used up its time allowance. Every
     * recording is stopped and the service ends.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Debug.write("onTimeout")
        // 既存のrecordingList を seqRecordingList にコピー
        val seqRecordingList = recordingList.toMap()
        //すべてのrecordingのプロセスを停止
        for (p in recordingList) {
            FFmpegKit.cancel(p.key.toLong())
        }
        // Blocks the calling thread, polling once a second until the callbacks have removed every
        // entry.
        while (recordingList.size > 0) {
            Thread.sleep(1000)
        }
        deleteRecordingItemJson()
        // recordingList が空になったので seqRecordingList をもとに キャンセル通知
        for ((executionId, item) in seqRecordingList) {
            notificationCancel(this, "キャンセル ： ${item.title}", executionId)
        }
        // The notice says that every scheduled recording was canceled because of the six-hour
        // limit in 24 hours.
        notificationMessage(this, "全ての予約録音の実行がキャンセルされました", "24時間以内に合計6時間録音が実行された為、Android制限により予約録音が実行出来なくなりました", (9000..9999).random())
        //サービスを停止
        Debug.write("onTimeout stop")
        stopSelf()
    }

    private fun concatFiles(saveDir: String, saveFile: String, fileName: String, metas: List<String>, title: String): Int {
        Debug.write("concatFiles")
        var fileCnt = 0

        try {
            /**
             * dir内のファイル名一覧取得
             */
            val files = File(saveDir).listFiles() ?: return 0

            /**
             * ファイルリスト作成(concat用)
             */
            val listFile = Paths.get(saveDir, "list.txt").toFile()
            val listWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(listFile), Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
            fileCnt = files.size
            listWriter.use { writer ->
                for (file in files) {
                    // Single quotes are removed because each path is wrapped in '...' in the
                    // concat list format.
                    val f = file.absolutePath.replace("'", "")
                    writer.appendLine(String.format("file '%s'", f))
                }
            }
            val fileNameNew = newFileNameFileCnt(fileName, fileCnt)

            /**
             * ffmpegでマージ
             */
            val metaData = metas.toMutableList()
            // Only a merge of two or more files gets the title with @count appended. A single file
            // keeps the caller's metadata without a title entry.
            if(fileCnt >= 2 && title.isNotEmpty()) {
                metaData.add("title=$title@$fileCnt")
            }
            val ffmpeg = Ffmpeg()
            val mergeFile = Paths.get(saveFile, fileNameNew).toFile()
            ffmpeg.concat(mergeFile, listFile, metaData)

            /**
             * 対象フォルダ削除
             */
            File(saveDir).deleteRecursively()
        } catch (e: Exception) {
            Debug.write(e)
        }
        return fileCnt
    }
    private fun newFileNameFileCnt(fileName: String, cnt: Int): String {
        var ext = File(fileName).extension
        if (ext == "opus") {
            ext = "m4a"
        }
        var newFileNameWithOutExt = File(fileName).nameWithoutExtension
        if (cnt >= 2) {
            newFileNameWithOutExt = newFileNameWithOutExt + "@" + cnt.toString()
        }
        return "$newFileNameWithOutExt.$ext"
    }
    /**
     * Removes the JSON snapshot of recordingList. An absent file only makes delete() return false.
     */
    private fun deleteRecordingItemJson() {
        try {
            val file = File(applicationContext.filesDir, "fsRecordingItem")
            file.delete()
        } catch (e: Exception) {
            Debug.write(e)
        }
    }
    /**
     * Removes ASCII and full-width spaces and maps half-width symbols, including path separators,
     * to full-width forms so the text can sit in a file name. For example, "A/B: C?" becomes
     * "A／B：C？". Letters and digits are left alone.
     */
    private fun convertIntoFullFromHalfKigouForFileName(target: String): String {
        return target.replace(" ", "")
            .replace("　", "")
            .replace("!", "！")
            .replace("#", "＃")
            .replace("$", "＄")
            .replace("%", "％")
            .replace("&", "＆")
            .replace("ｰ", "ー")
            .replace("-", "－")
            .replace("=", "＝")
            .replace("^", "＾")
            .replace("~", "～")
            .replace("|", "｜")
            .replace("@", "＠")
            .replace("`", "‘")
            .replace("｢", "「")
            .replace("[", "［")
            .replace("{", "｛")
            .replace("+", "＋")
            .replace(":", "：")
            .replace("*", "＊")
            .replace("｣", "」")
            .replace("]", "］")
            .replace("}", "｝")
            .replace("､", "、")
            .replace(",", "，")
            .replace("<", "＜")
            .replace(">", "＞")
            .replace("/", "／")
            .replace("\\", "￥")
            .replace("?", "？")
            .replace("\"", "”")
            .replace("'", "’")
    }

    /**
     * Does nothing when the item has no image URL. Otherwise it downloads the image into cacheDir,
     * converts it to PNG unless it is png, jpeg or jpg, and writes cover art plus metadata into
     * fileName under savePath. Any error is only logged, so the recording still reaches MediaStore
     * without art.
     */
    private fun addCoverArt(context: Context, recitem: RadioRecordingItem, savePath: String, fileName: String) {
        try {
            val dirPath = cacheDir
            if (recitem.image.length > 0) {
                // The extension is whatever follows the last dot of the image URL, and it decides
                // whether the conversion below runs.
                val ext = recitem.image.substringAfterLast(".")
                val newCoverArtImageFileName = "${recitem.stationId}_${convertIntoFullFromHalfKigouForFileName(recitem.title).take(65)}.${ext}"
                val mp3File = File(savePath, fileName)
                var newCoverArtImageFile = File(dirPath, newCoverArtImageFileName)
                download(recitem.image, newCoverArtImageFile.absolutePath) //ダウンロード

                val ffmpeg = Ffmpeg()
                //元の画像がpng/jpegでなければ、*.pngにコンバートする
                if (!(ext == "png" || ext == "jpeg" || ext == "jpg")) {
                    val newCoverArtImageFile2 = File(dirPath, "${recitem.stationId}_${convertIntoFullFromHalfKigouForFileName(recitem.title).take(65)}.png")
                    ffmpeg.imageConvert(newCoverArtImageFile.absolutePath, newCoverArtImageFile2.absolutePath)
                    // The original download is deleted and the PNG takes its place for the steps
                    // below.
                    newCoverArtImageFile.delete()
                    newCoverArtImageFile = newCoverArtImageFile2
                }

                val metaItems = mutableListOf<String>()
                if (recitem.title.isNotEmpty()) {
                    // When called from recordingCallBackFinished the title may already carry the
                    // "@count" suffix, and it is written into the file as it stands.
                    metaItems.add("title=${recitem.title}")
                }
                if (recitem.pfm.isNotEmpty()) {
                    metaItems.add("artist=${recitem.pfm}")
                }
                if (recitem.stationName.isNotEmpty()) {
                    metaItems.add("album=${recitem.stationName}")
                }
                // If the download or conversion produced no file, only the metadata is written.
                if (newCoverArtImageFile.exists()) {
                    //ffmpegでマージ
                    ffmpeg.addCoverArt(mp3File, newCoverArtImageFile, metaItems)
                    newCoverArtImageFile.delete()
                } else {
                    // CoverArtなしでメタ情報のみ登録する
                    ffmpeg.addmetadata(mp3File, metaItems)
                }
            }
        } catch (e: Exception) {
            Debug.write(e)
            Debug.write(e.stackTraceToString())
        }
    }

    /**
     * Creates the channel only when it is missing, so repeated calls from onCreate and
     * onStartCommand keep the settings made the first time.
     */
    private fun notificationServiceInit() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if(manager.getNotificationChannel(notifChannelId) == null) {
            val name = "録音"
            val description = "録音状態を通知します"
            val channel = NotificationChannel(
                notifChannelId, name, NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = description
            manager.createNotificationChannel(channel)
        }
    }
    /**
     * Builds but does not post the notification. Callers pass it to startForeground, which shows
     * it under notifId.
     */
    private fun notificationService(context: Context, msg: String): Notification {
        val bu = NotificationCompat.Builder(context, notifChannelId)
        bu.setSmallIcon(R.drawable.small_notification_icon)
        bu.setContentTitle(msg)
        return bu.build()
    }
    /**
     * Posts under id + 1000 and clears itself when tapped.
     */
    private fun notificationMessage(context: Context, title: String, msg: String, id: Int) {
        val bu = NotificationCompat.Builder(context, notifChannelId)
        bu.setSmallIcon(R.drawable.small_notification_icon)
        bu.setContentTitle(title)
        bu.setStyle(NotificationCompat.BigTextStyle().bigText(msg))
        bu.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        bu.setAutoCancel(true)
        val notification = bu.build()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id + 1000, notification)
    }
    /**
     * Posts a persistent error notice under id + 1000, then resets the foreground notification.
     * When Ffmpeg.isRunning() is false it shows the "all recordings finished" notice, blocks the
     * calling thread for 3 s and stops the service, so any error raised while nothing records also
     * ends the service.
     */
    private fun notificationError(context: Context, title: String, msg: String, id: Int) {
        val bu = NotificationCompat.Builder(context, notifChannelId)
        bu.setSmallIcon(R.drawable.small_notification_icon)
        bu.setContentTitle(title)
        bu.setPriority(NotificationCompat.PRIORITY_LOW)
        bu.setAutoCancel(false)
        bu.setStyle(NotificationCompat.BigTextStyle().bigText(msg))
        val notification = bu.build()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id + 1000, notification)

        //再度foregroundServiceにして現状の録音状態のnotificationに戻す
        val serviceTitle : String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            "${recordingList.size} 番組を予約録音中"
        } else {
            "${recordingList.size} 番組を録音中"
        }
        val serviceNotification = notificationService(context, serviceTitle)

        if (!Ffmpeg.isRunning()) {
            val finishedNotification = notificationService(context, "全ての録音を終了しました")
            startForeground(notifId, finishedNotification)
            try {
                Thread.sleep(3000)
            } catch (e: Exception) {}
            stopForeground(true)
            stopSelf()
        } else {
            startForeground(notifId, serviceNotification)
        }
    }
    /**
     * An indeterminate progress bar shown while RecRadio converts a recording.
     */
    private fun notificationConverting(context: Context, msg: String, id: Int) {
        val bu = NotificationCompat.Builder(context, notifChannelId)
        bu.setSmallIcon(R.drawable.small_notification_icon)
        bu.setContentTitle(msg)
        bu.setProgress(0, 0, true)
        bu.setPriority(NotificationCompat.PRIORITY_LOW)
        bu.setAutoCancel(false)
        val notification = bu.build()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id + 1000, notification)
    }
    /**
     * Posts or replaces the per-recording notification under id + 1000, with a stop button that
     * broadcasts actionCancel and the execution id. The bar is indeterminate for open-ended items.
     * While progress differs from progressMax the button is shown and the notification cannot be
     * cleared.
     */
    private fun notificationRecording(context: Context, msg: String, text: String, id: Int, progressMax: Int, progress: Int, hasEnd: Boolean, addCancelButton: Boolean = false) {
        // Intentを作成
        val intent = Intent(this, RecordingCancelBroadcastReceiver::class.java).apply {
            action = actionCancel
            putExtra("executionId : ", id)
            putExtra("executionId", id)
            putExtra("isForegroundService", true)
        }
        // PendingIntentを作成
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // ボタンを追加
        val buttonText = if (!hasEnd) "録音終了" else "キャンセル"

        val bu = NotificationCompat.Builder(context, notifChannelId).setSmallIcon(R.drawable.small_notification_icon).setContentTitle(msg).setPriority(
                NotificationCompat.PRIORITY_LOW).setProgress(progressMax, progress, !hasEnd).setAutoCancel(false).setOnlyAlertOnce(true)
        bu.setContentText(text)
        if (progressMax != progress) {
            bu.addAction(android.R.drawable.ic_menu_close_clear_cancel, buttonText, pendingIntent)
        }else {
            // With progress equal to max the button only appears when asked for.
            // recordingCallBackRecording asks for it, passing 0 of 0, when FFmpeg reports no
            // statistics, and then the notification is made ongoing as well.
            if (addCancelButton) {
                bu.addAction(android.R.drawable.ic_menu_close_clear_cancel, buttonText, pendingIntent)
                bu.setOngoing(true)
            }
        }
        val notification = bu.build()
        //バナー通知からのスワイプを無効にする
        if (progressMax != progress) {
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
        }
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id + 1000, notification)
    }
    private fun notificationCancel(context: Context, msg: String, id: Int) {
        val bu = NotificationCompat.Builder(context, notifChannelId)
        bu.setSmallIcon(R.drawable.small_notification_icon)
        bu.setContentTitle(msg)
        bu.setContentText("キャンセルされました")
        bu.setPriority(NotificationCompat.PRIORITY_LOW)
        bu.setAutoCancel(true)
        val notification = bu.build()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id + 1000, notification)

    }
    /**
     * Removes the per-recording notification of an execution id, using the same +1000 offset as
     * the posting methods.
     */
    private fun cancelNotification(id: Int) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id + 1000)
    }

    /**
     * Checks the URL with a HEAD request and only on HTTP 200 runs downloadJob on the Default
     * dispatcher. The calling thread waits, polling once a second, until the job completes. Any
     * other status skips the download, and addCoverArt then finds no image file.
     */
    private fun download(url: String, filepath: String) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            // A HEAD request must return 200 before the GET runs. The loop then polls once a
            // second until job.isCompleted returns true.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val job = CoroutineScope(Dispatchers.Default).launch {
                    downloadJob(url, filepath)
                }

                while(!job.isCompleted) {
                    try {
                        // The interrupt status is cleared so that a pending interrupt does not
                        // make the sleep throw at once.
                        Thread.interrupted()
                        Thread.sleep(1000)
                    } catch (_: Exception) {
                    }
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            Debug.write(e)
        }
    }
    /**
     * Fetches the URL with GET and copies the body into filepath, replacing any earlier file. Both
     * streams are closed by use.
     */
    private suspend fun downloadJob(url: String, filepath: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connect()
        connection.inputStream.use { input ->
            File(filepath).outputStream().use { out ->
                input.copyTo(out)
            }
        }
    }

    /**
     * Removes today's MediaStore entries unless an entry still in recordingList carries that
     * mediaStoreID. It then removes every item returned by getAllYsidOfTodayItems through
     * deleteWriteYsidAudioFile.
     */
    private fun recordingMediaCleanupTask(mediaStoreController: MediaStoreController, service: RecordingForegroundService) {
        // MediaStoreの予約録音の当日のファイルを削除
        var ids = mediaStoreController.getAllDateAddedOfTodayItems()
        for (targetFid in ids) {
            var itemExists = false
            for (item in service.recordingList) {
                if (item.value.mediaStoreID == targetFid) {
                    itemExists = true
                    break
                }
            }
            if (!itemExists) {
                mediaStoreController.delete(targetFid)
            }
        }
        // 以前の予約録音用ファイルを削除
        ids = mediaStoreController.getAllYsidOfTodayItems()
        for (targetysid in ids) {
            mediaStoreController.deleteWriteYsidAudioFile(targetysid)
        }
    }
    /**
     * Drops entries marked completed, then deletes the JSON snapshot if none are left or rewrites
     * it with the rest.
     */
    private fun recordingFinishedTask() {
        // 録音完了したら、json ファイルから録音済のアイテムを削除
        recordingList.entries.removeAll { it.value.completed }
        if (recordingList.isEmpty()) {
            deleteRecordingItemJson()
        } else {
            writeRecordingItemJson()
        }
    }
    /**
     * Serializes the whole map with Gson, keyed by execution id, and overwrites fsRecordingItem
     * with it. An empty map deletes the file instead, so an empty snapshot is never written.
     */
    private fun writeRecordingItemJson() {
        try {
            if (recordingList.isEmpty()) {
                deleteRecordingItemJson()
            } else {
                val json: String = Gson().toJson(recordingList)
                val file = File(applicationContext.filesDir, "fsRecordingItem")
                val osw = OutputStreamWriter(file.outputStream(), Charsets.UTF_8)
                osw.use { it.write(json) }
            }
        } catch (e: Exception) {
            Debug.write(e)
        }
    }
    /**
     * Starts an HLS recording through RecRadio.recHls and turns its callbacks into the service's
     * bookkeeping. It is used for first recordings and for every restart from
     * recordingCallBackReRecording.
     */
    private fun recRadio(
        context: Context,
        item: RadioRecordingItem,
        hlsUrl: String,
        token: String,
        saveDir: String,
        fileName: String,
        metas: MutableList<String>
    ) {
        RecRadio().recHls(
            hlsUrl,
            token,
            saveDir,
            fileName,
            metas,
            item,
            object : RecRadio.RecordingCallback {
                override fun start(executionId: Int) {
                    recordingCallBackStart(context, executionId, item)
                }

                override fun recording(executionId: Int, statistics: Statistics?, fileName: String) {
                    recordingCallBackRecording(context, executionId, statistics, fileName)
                }

                override fun converting(executionId: Int) {
                    Debug.write("recHls converting")
                    convertingCallBackRecording(context, executionId)
                }

                override fun finished(executionId: Int, saveDir: String, fileName: String) {
                    Debug.write("finished")
                    val item = recordingList[executionId]
                    // An entry missing from the map counts as open-ended, so it goes to
                    // re-recording, which does nothing when no entry exists.
                    if (item?.hasEnd ?: false) {
                        recordingCallBackFinished(context, executionId, saveDir, fileName)
                    } else {
                        recordingCallBackReRecording(context, executionId, saveDir, fileName)
                    }
                }

                override fun cancel(executionId: Int, saveDir: String, fileName: String) {
                    Debug.write("cancel")
                    val item = recordingList[executionId]
                    // A fixed-end item, or one missing from the map, is discarded on cancel. An
                    // open-ended one is finalized instead, since a user stop ends its recording.
                    if (item?.hasEnd ?: true) {
                        try {
                            val notification = notificationService(context, "・・・キャンセル処理中・・・")
                            // The foreground notice is renewed first. If the system refuses, the
                            // cleanup still runs through the catch below.
                            startForeground(notifId, notification)
                            recordingCallBackCancel(context, executionId, saveDir, fileName)
                        } catch (_: ForegroundServiceStartNotAllowedException) {
                            recordingCallBackCancel(context, executionId, saveDir, fileName)
                        } catch (e: Exception) {
                            Debug.write(e)
                        }
                    } else {
                        try {
                            val notification = notificationService(context, "・・・録音終了処理中・・・")
                            startForeground(notifId, notification)
                            recordingCallBackFinished(context, executionId, saveDir, fileName)
                        } catch (_: ForegroundServiceStartNotAllowedException) {
                            recordingCallBackFinished(context, executionId, saveDir, fileName)
                        } catch (e: Exception) {
                            Debug.write(e)
                        }
                    }
                }

                override fun failure(executionId: Int, e: Exception, saveDir: String, fileName: String) {
                    Debug.write("failure")
                    recordingCallBackFailure(context, e, executionId, saveDir, fileName)
                }
            }
        )
    }
    /**
     * The WebSocket counterpart of recRadio. Its callbacks follow the same rules, but the
     * startForeground calls in cancel are not wrapped, so an exception from them skips the cleanup
     * after it.
     */
    private fun recWebSocket(
        context: Context,
        item: RadioRecordingItem,
        hlsUrl: String,
        token: String,
        saveDir: String,
        fileName: String,
        metas: MutableList<String>
    ) {
        RecRadio().recWebSocket(context,
            hlsUrl,
            token,
            saveDir,
            fileName,
            metas,
            item,
            object : RecRadio.RecordingCallback {
                override fun start(executionId: Int) {
                    recordingCallBackStart(context, executionId, item)
                }

                override fun recording(executionId: Int, statistics: Statistics?, fileName: String) {
                    recordingCallBackRecording(context, executionId, statistics, fileName)
                }

                override fun converting(executionId: Int) {
                    Debug.write("recWebSocket converting")
                    convertingCallBackRecording(context, executionId)
                }

                override fun finished(executionId: Int, saveDir:String, fileName:String) {
                    Debug.write("recWebSocket finished")
                    val item = recordingList[executionId]
                    if (item?.hasEnd ?: false) {
                        //終了時間が決まっているものは、完了処理
                        recordingCallBackFinished(context, executionId, saveDir, fileName)
                    } else {
                        recordingCallBackReRecording(context, executionId, saveDir, fileName)
                    }
                }

                override fun cancel(executionId: Int, saveDir:String, fileName:String) {
                    Debug.write("recWebSocket cancel")
                    val item = recordingList[executionId]
                    if (item?.hasEnd ?: true) {
                        val notification = notificationService(context, "・・・キャンセル処理中・・・")
                        startForeground(notifId, notification)
                        recordingCallBackCancel(context, executionId, saveDir, fileName)
                    } else {
                        val notification = notificationService(context, "・・・録音終了処理中・・・")
                        startForeground(notifId, notification)
                        recordingCallBackFinished(context, executionId, saveDir, fileName)
                    }
                }

                override fun failure(executionId:Int, e: Exception, saveDir:String, fileName:String) {
                    Debug.write("failure")
                    recordingCallBackFailure(context, e, executionId, saveDir, fileName)
                }
            }
        )
    }

    /**
     * Marks the item as 100 of 100 and saves the snapshot, so a reader of the JSON sees the
     * conversion stage as complete progress.
     */
    fun convertingCallBackRecording(context: Context, executionId: Int) {
        val item = recordingList[executionId]
        if(item != null) {
            notificationConverting(context, "変換中 ： ${item.title}", executionId)
            recordingList[executionId]?.progressTime = 100
            recordingList[executionId]?.duration = 100
            writeRecordingItemJson()
        }
    }
    /**
     * Registers the item under the execution id RecRadio just created, resets its progress and
     * saves the snapshot. The foreground notice is refreshed with the new count. Open-ended items
     * show their recording notification at once; fixed-end ones wait for the first progress
     * callback.
     */
    fun recordingCallBackStart(context: Context, executionId: Int, item: RadioRecordingItem) {
        Debug.write("Start executionId : ${executionId}")
        item.progressTime = 0
        // Entries in recordingList are keyed by FFmpeg executionId from this point until cancel,
        // failure, finish or re-record removes them.
        recordingList[executionId] = item
        writeRecordingItemJson()
        val notification = notificationService(context, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) "${recordingList.size} 番組を予約録音中" else "${recordingList.size} 番組を録音中")
        startForeground(notifId, notification)
        if(!item.hasEnd) {
            notificationRecording(context, "録音中：${item.title}", "", executionId, 100,0, item.hasEnd)
        }
    }
    /**
     * Handles each FFmpeg progress report for one execution. It stops the execution once
     * recEndDateTime has passed; otherwise it stores progress and programme length in the map,
     * redraws the notification and saves the snapshot.
     */
    fun recordingCallBackRecording(context: Context, executionId: Int, statistics: Statistics?, fileName: String) {
        Debug.write("recordingCallBackRecording : ${executionId} / fileName : ${fileName}")
        val item = recordingList[executionId]
        // Entries flagged by the cancel action are skipped, so their "finishing" notification is
        // not overwritten.
        if (item == null || item.isCanceled) {
            return
        }
        val recEndDateTime = item.recEndDateTime

        recEndDateTime?.let { Debug.write(it) }
        // 録音予約がある場合、終了時間になっているかチェックする
        if (recEndDateTime != null && LocalDateTime.now().isAfter(recEndDateTime)) {
            FFmpegKit.cancel(executionId.toLong())
            // foreground canceled
            val prefManager = context.getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE)
            if (prefManager.contains(executionId.toString())) {
                val editSysPref = prefManager.edit()
                editSysPref.putBoolean(executionId.toString(), true)
                editSysPref.apply()
            }
            return
        }
        var startt = LocalDateTime.now()
        var endt = LocalDateTime.now()
        // Start and end are taken from ft/to when set, otherwise from starttime/endtime, all in
        // yyyyMMddHHmmss. Without either pair both stay at the current moment and the length is
        // about 0.
        if (item.ft != "") {
            startt = LocalDateTime.parse(item.ft, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        }else if (item.starttime != "") {
            startt =
                LocalDateTime.parse(item.starttime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        }
        if (item.to != "") {
            endt = LocalDateTime.parse(item.to, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        }else if (item.endtime != "") {
            endt = LocalDateTime.parse(item.endtime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        }
        // For example, a start at 10:00:00 and an end at 11:00:00 on the same day give 3,600,000
        // ms, the bar maximum for fixed-end items.
        val duration: Long = ChronoUnit.MILLIS.between(startt, endt)
        var title = "録音中：${item.title}"
        // Segment files are named by number, so "3.m4a" turns the title into "録音中@3：" followed by
        // the programme title. Segment 1 and non-numeric names keep the plain title.
        val cnt = File(fileName).nameWithoutExtension.toIntOrNull()
        if(cnt != null && cnt >= 2) {
            title = "録音中@$cnt：${item.title}"
        }
        val hasEnd = item.hasEnd
        if (statistics != null) {
            // statistics.time is in milliseconds. For example, 3,723,000 ms gives 3723 s, so 03
            // seconds, 02 minutes and 01 hour, shown as 01:02:03. Hours wrap at 24.
            val time = statistics.time.toLong()
            val totalSeconds = time / 1000
            val seconds = totalSeconds % 60
            val minutes = (time / (1000 * 60)) % 60
            val hours = (time / (1000 * 60 * 60)) % 24
            val text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

            recordingList[executionId]?.progressTime = statistics.time.toInt()
            recordingList[executionId]?.duration = duration.toInt()

            notificationRecording(context, title, text, executionId, duration.toInt(), statistics.time.toInt(), hasEnd)
        } else {
            recordingList[executionId]?.progressTime = 0
            recordingList[executionId]?.duration = 0
            notificationRecording(context,title, "", executionId, 0,0, hasEnd, true)
        }
        writeRecordingItemJson()
    }
    /**
     * Discards a canceled recording: it shows a cancel notice, deletes the current segment file
     * and removes the item. When nothing else is running it deletes the JSON, removes the save
     * folder if no cancel flags remain, waits 3 s and stops the service.
     */
    fun recordingCallBackCancel(context: Context, executionId: Int, saveDir: String, fileName: String) {
        Debug.write("recordingCallBackCancel executionId : ${executionId}")
        val item = recordingList[executionId]
        if (item != null) {
            notificationCancel(context, "キャンセル ： ${item.title}", executionId)
            val saveFile = File("$saveDir/$fileName")
            if (saveFile.exists()) {
                saveFile.delete()
            }
            recordingList.remove(executionId)
            writeRecordingItemJson()
        }
        var title : String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            "${recordingList.size} 番組を予約録音中"
        } else {
            "${recordingList.size} 番組を録音中"
        }
        var notification = notificationService(context, title)

        if (!Ffmpeg.isRunning()) {
            deleteRecordingItemJson()
            try {
                notification = notificationService(context, "全ての録音を終了しました")
                startForeground(notifId, notification)

                val prefManager = context.getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE)
                // The folder is only removed when IsWsRecCanceled holds no keys at all.
                if (prefManager.all.isEmpty()) {
                    File(saveDir).deleteRecursively()
                }

                Thread.sleep(3000)
            } catch (_: Exception) {}
            stopForeground(true)
            stopSelf()
        } else {
            try {
                startForeground(notifId, notification)
            } catch (_: Exception) {}
        }
    }
    fun recordingCallBackFinished(context: Context, executionId: Int, saveDir: String, fileName: String) {
        Debug.write("finished executionId : ${executionId}")
        try {
            val item = recordingList[executionId]
            val prefManager = context.getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE)
            if (item != null) {
                // 100%に監修する
                recordingList[executionId]?.progressTime = 100
                recordingList[executionId]?.duration = 100
                writeRecordingItemJson()
                val saveCacheFileDirPath = Paths.get(cacheDir.absolutePath, saveDirName)

                // 分割して録音されたファイルがあれば結合する
                var cnt = 1

                // Title metadata is left out here; concatFiles adds it with the @count suffix for
                // merges of two or more files.
                val metas = mutableListOf<String>()
                if (item.pfm.length > 0) {
                    metas.add("artist=${item.pfm}")
                }
                if (item.stationName.length > 0) {
                    metas.add("album=${item.stationName}")
                }

                // Only per-folder segments have a name different from item.fileName. Time-free
                // items record straight to their final name and keep cnt = 1.
                if (fileName != item.fileName) {
                    cnt = concatFiles(saveDir, saveCacheFileDirPath.toString(), item.fileName, metas, item.title)
                }

                //ファイル名をファイル数に応じて変更する
                val newFileName = newFileNameFileCnt(item.fileName, cnt)
                if (cnt >= 2) {
                    // The suffix changes item.title itself, so cover-art metadata and the
                    // notification below show the @count form.
                    item.title += "@" + cnt.toString()
                }

                val networkState = NetworkConnectionState()
                if (networkState.canConnection(context)) {
                    addCoverArt(context = context, recitem = item, savePath = saveCacheFileDirPath.toString(), fileName = newFileName)
                } else {
                    Debug.write("addCoverArt ネットワークエラー : ${item.title}")
                }

                val mediaStoreController = MediaStoreController(applicationContext.contentResolver)
                // The final file is read from fsrecording under the count-adjusted name. A null or
                // empty id makes the notice below report a registration failure.
                val fid = mediaStoreController.audioInsert(newFileName, saveCacheFileDirPath.toString())

                if (recordingList[executionId] != null) {
                    if (fid != null) {
                        recordingList[executionId]?.mediaStoreID = fid
                    }
                    recordingList[executionId]?.completed = true
                    writeRecordingItemJson()
                    // recordingFinishedTask removes the entry just marked completed and rewrites
                    // or deletes the snapshot.
                    runBlocking { recordingFinishedTask() }
                }

                var notificationMessage: String = "録音完了：${item.title}"
                if (fid == null || fid.length == 0) {
                    notificationMessage = "録音失敗(登録に失敗しました)：${item.title}"
                }
                // Network is checked again, and an offline state overrides both earlier messages.
                if (!networkState.canConnection(context)) {
                    notificationMessage = "録音失敗(ネットワークエラー)：${item.title}"
                }
                // Progress 100 of 100 with hasEnd true leaves the notice without a button and
                // clearable.
                notificationRecording(context, notificationMessage, "", executionId, 100, 100, true)

                recordingList.remove(executionId)
                // Runs after the entry has left recordingList, so only the other live recordings
                // protect their MediaStore ids from deletion.
                runBlocking { recordingMediaCleanupTask(mediaStoreController, this@RecordingForegroundService) }
            }
            writeRecordingItemJson()
            if (recordingList.isEmpty()) {
                try {
                    Thread.interrupted()
                    prefManager.edit().clear().apply()
                } catch (e: Exception) {
                }
            } else {
                // With recordings still left, each flag whose value is true is removed after a 3 s
                // wait per key. The stop check below can only pass once every key is gone.
                val allentries = prefManager.all
                for (entry in allentries.entries) {
                    val key = entry.key
                    val evalue = entry.value
                    if (evalue.toString() == "true") {
                        if (evalue != null) {
                            try {
                                Thread.interrupted()
                                Thread.sleep(3000)
                                if (evalue.toString() == "true") {
                                    prefManager.edit().remove(key).apply()
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
            // The save folder is deleted only when nothing is running and no cancel flags remain.
            // For time-free items saveDir is fsrecording itself, so the whole folder goes.
            if (!Ffmpeg.isRunning() && prefManager.all.isEmpty()) {
                var notification = notificationService(context, "全ての録音を終了しました")
                startForeground(notifId, notification)
                File(saveDir).deleteRecursively()
                deleteRecordingItemJson()
                try {
                    Thread.interrupted()
                    Thread.sleep(3000)
                } catch (e: Exception) {
                }
                stopForeground(true)
                stopSelf()
            } else {
                var title : String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    "${recordingList.size} 番組を予約録音中"
                } else {
                    "${recordingList.size} 番組を録音中"
                }
                var notification = notificationService(context, title)
                startForeground(notifId, notification)
            }
        } catch (e: Exception) {
            Debug.write(e)
            Debug.write(e.stackTraceToString())
            try {
                Thread.interrupted()
                Thread.sleep(3000)
            } catch (e: Exception) {}
            stopForeground(true)
            stopSelf()
        }
    }
    /**
     * Restarts an open-ended recording in a new numbered segment on a worker thread. Radiko gets a
     * fresh token; other services wait for a network connection. If that fails, the item is
     * finalized with the segments it has.
     */
    fun recordingCallBackReRecording(context: Context, executionId: Int, saveDir: String, fileName: String) {
        Debug.write("recordingCallBackReRecording executionId : ${executionId}")
        try {
            val item = recordingList[executionId]
            if(item != null) {
                //再録音実行
                val notificationMessage: String = "再録音処理中：${item.title}"
                try {
                    Thread.sleep(1000)
                } catch (_: Exception) {}
                // Progress 100 of 100 with hasEnd false shows an indeterminate bar with no stop
                // button while the restart is prepared.
                notificationRecording(context, notificationMessage, "", executionId, 100, 100, false)
                // 100%に監修する
                recordingList[executionId]?.progressTime = 100
                recordingList[executionId]?.duration = 100
                writeRecordingItemJson()
                Thread {
                    if (item.service == "radiko") {
                        //トークンを再取得
                        val newToken = radiko.getToken(context, item.areaId, resources.assets)
                        if (newToken.length > 0) {
                            // "1.m4a" becomes "2.m4a". A non-numeric name such as "abc.m4a"
                            // becomes "abc*.m4a".
                            val baseName = File(fileName).nameWithoutExtension
                            val ext = File(fileName).extension
                            val cnt = baseName.toIntOrNull()
                            var fileNameNew: String
                            if (cnt != null) {
                                fileNameNew = (cnt + 1).toString() + "." + ext
                            } else {
                                fileNameNew = baseName + "*." + ext
                            }
                            val metaItems = mutableListOf<String>()
                            if (item.title.isNotEmpty()) {
                                metaItems.add("title=${item.title}")
                            }
                            if (item.pfm.isNotEmpty()) {
                                metaItems.add("artist=${item.pfm}")
                            }
                            if (item.stationName.isNotEmpty()) {
                                metaItems.add("album=${item.stationName}")
                            }
                            // The old execution id is removed before the restart, because
                            // recordingCallBackStart registers the item again under the id of the
                            // new execution.
                            recordingList.remove(executionId)
                            recRadio(context, item, item.streamUrl, newToken, saveDir, fileNameNew,  metaItems)
                            cancelNotification(executionId)
                        } else {
                            // No new token: the segments recorded so far are finalized.
                            recordingCallBackFinished(context, executionId, saveDir, fileName)
                        }
                    } else {
                        // Up to 11 connection checks: none before the first, 6 s before the second
                        // and third, 12 s before each of the last eight, or 108 s of waiting in
                        // all. If the last check still finds no network, the item is finalized.
                        for (i in 0..10) {
                            Debug.write("recordingCallBackReRecording : ${i}")
                            if (i != 0) {
                                try {
                                    if (i <= 2) {
                                        //2回目までは6秒間隔で再接続する
                                        Thread.sleep(6 * 1000)
                                    } else {
                                        //それ以降は12秒間隔で再接続を試行する
                                        Thread.sleep(6 * 1000 * 2)
                                    }
                                } catch (_: Exception) { }
                            }

                            val networkState = NetworkConnectionState()
                            if (networkState.canConnection(context)) {
                                val baseName = File(fileName).nameWithoutExtension
                                val ext = File(fileName).extension
                                val cnt = baseName.toIntOrNull()
                                var fileNameNew: String
                                if (cnt != null) {
                                    fileNameNew = (cnt + 1).toString() + "." + ext
                                } else {
                                    fileNameNew = baseName + "*." + ext
                                }
                                val metas = mutableListOf<String>()
                                if (item.title.length > 0) {
                                    metas.add("title=${item.title}")
                                }
                                if (item.pfm.length > 0) {
                                    metas.add("artist=${item.pfm}")
                                }
                                if (item.stationName.length > 0) {
                                    metas.add("album=${item.stationName}")
                                }
                                recordingList.remove(executionId)
                                recRadio(context, item, item.streamUrl, "", saveDir, fileNameNew,  metas)
                                cancelNotification(executionId)
                                break
                            }
                            if (i >= 10) {
                                recordingCallBackFinished(context, executionId, saveDir, fileName)
                            }
                        }
                    }
                    writeRecordingItemJson()
                }.start()
            }
        } catch (e: Exception) {
            Debug.write(e)
        }
    }
    /**
     * Reports a failed recording and removes it from the map. A known item uses its execution id
     * as notification id, which replaces its progress notification. An unknown one gets a random
     * id in 9000..9999. Items of service ag get a fixed "stream data could not be fetched" message
     * instead of the stack trace.
     */
    fun recordingCallBackFailure(context: Context, e: Exception, executionId: Int, saveDir: String, fileName: String) {
        val id = (9000..9999).random()
        val item = recordingList[executionId]

        var eid = executionId
        var msg = "エラーが発生しました。 " + e.message + " / " + e.stackTraceToString()
        var title = ""
        if (item != null) {
            title = item.title
            if (item.service == "ag") {
                msg = "エラーが発生しました。\nラジオ配信データが正常に取得できませんでした。"
            }
            recordingList.remove(executionId)
        } else {
            eid = id
        }
        writeRecordingItemJson()
        // notificationError may itself stop the service when nothing is running, before the stop
        // check below runs.
        notificationError(context, "録音失敗：$title", msg, eid)
        //フォアグラウンドを次の状態へ変化させる
        val serviceTitle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            "${recordingList.size} 番組を予約録音中"
        } else {
            "${recordingList.size} 番組を録音中"
        }
        val notification = notificationService(context, serviceTitle)
        if (!Ffmpeg.isRunning()) {
            val finishedNotification = notificationService(context, "全ての録音を終了しました")
            startForeground(notifId, finishedNotification)
            deleteRecordingItemJson()
            try {
                val prefManager = context.getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE)
                if (prefManager.all.isEmpty()) {
                    File(saveDir).deleteRecursively()
                }
                Thread.sleep(3000)
            } catch (_: Exception) {}
            stopForeground(true)
            stopSelf()
        } else {
            startForeground(notifId, notification)
        }
    }
    /**
     * Looks for a running service with the given fully qualified class name. Since API 26
     * getRunningServices reports only the caller's own services.
     */
    fun isServiceRunning(context: Context, serviceClassName: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val services = activityManager.getRunningServices(Int.MAX_VALUE)
        for (service in services) {
            if (service.service.className == serviceClassName) {
                return true
            }
        }
        return false
    }
}
