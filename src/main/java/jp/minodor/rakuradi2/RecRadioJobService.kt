/*
 * Runs scheduled radio recordings as a JobScheduler job. onStartJob reads an action and a JSON
 * RadioRecordingItem from the job extras, builds a file name and tag list, and hands the stream to
 * RecRadio (HLS or WebSocket) on a separate thread or coroutine. RecRadio reports back through a
 * RecordingCallback whose methods route to the recordingCallBack* methods. Those methods keep
 * recordingList keyed by FFmpeg execution id, mirror it to a "recordingItem" JSON file in filesDir
 * and post notifications. On finish, segment files are joined, tagged with cover art and inserted
 * into the media store. The lockNotification flag orders the final notifications, and the
 * "IsWsRecCanceled" shared preferences carry per-execution cancel marks.
 */
package jp.minodor.rakuradi2

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.BaseBundle
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import com.antonkarpenko.ffmpegkit.FFmpegKit
import com.antonkarpenko.ffmpegkit.Statistics
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.gson.Gson
import jp.minodor.rakuradi2.common.Ffmpeg
import jp.minodor.rakuradi2.common.MediaStoreController
import jp.minodor.rakuradi2.common.NetworkConnectionState
import jp.minodor.rakuradi2.common.RadioRecordingItem
import jp.minodor.rakuradi2.common.RecRadio
import jp.minodor.rakuradi2.common.ReserveManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap

/**
 * Every branch of onStartJob returns true, so the job stays active after it returns; the work
 * continues on other threads and ends through jobFinished calls made by the callback handlers.
 */
class RecRadioJobService : JobService() {
    /**
     * Busy flag for notificationCancel, notificationError and notificationRecordingFinished, which
     * wait for it to clear, set it, pause a second, notify and clear it. notificationRecording and
     * notificationConverting return early while it is set, so a progress tick arriving in that
     * window cannot overwrite a final notification.
     */
    private var lockNotification = false
    /**
     * Coroutines launched here run on the IO dispatcher and keep running after onStartJob has
     * returned.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Values of the "action" job extra that onStartJob switches on; actionCancel is also the
     * Intent action of the button that notificationRecording attaches.
     */
    private val actionRecordHls = "record_hls"
    private val actionRecordTimefree = "record_timefree"
    private val actionRecordWebSocket = "record_websocket"
    private val actionCancel = "CANCEL"
    private val actionTest = "test"
    /**
     * Id of the job-level summary notification set by notificationJobStart. Per-recording
     * notifications use the execution id, and error notifications use 9999 or a random id in
     * 9000..9999.
     */
    private val notifId = 5963
    /**
     * Channel created on demand by notificationServiceInit and used by every builder in this
     * class.
     */
    private val notifChannelId = "recordingNotification"
    /**
     * Entries are added by the start callback and removed on cancel, failure, finish or re-record.
     * onStopJob cancels each key as an FFmpegKit session id.
     */
    private val recordingList = ConcurrentHashMap<Int, RadioRecordingItem>()
    /**
     * Subdirectory of cacheDir that holds the per-recording segment directories and, directly
     * inside it, the finished files before they are inserted into the media store.
     */
    private val saveDirName = "recording"
    /**
     * Used only by ffmpegExecCmd for the test action; recRadio() and recWebSocket() create a new
     * RecRadio for each recording.
     */
    private val recRadio = RecRadio()
    /**
     * Supplies stream URLs and tokens for the "radiko" service and receives the stop flag when a
     * cancel arrives.
     */
    private val radiko = Radiko()

    /**
     * Downloads the item's image into cacheDir, converts it to PNG when the extension is not png,
     * jpeg or jpg, and embeds it together with title, artist and album tags into
     * savePath/fileName. If the download left no file, only the tags are written. Nothing happens
     * when the item has no image URL. Any Exception is logged rather than thrown, so the finish
     * path continues without artwork.
     */
    private fun addCoverArt(
        context: Context,
        recitem: RadioRecordingItem,
        savePath: String,
        fileName: String
    ) {
        try {
            val cacheDir = this.cacheDir
            var source: File
            var dest: File
            if (recitem.image.isNotEmpty()) {
                // The extension is the text after the last dot of the image URL; for example,
                // ".../logo.png" gives "png".
                val ext = recitem.image.substringAfterLast(".")
                // The cache name is the station id, "_", the sanitised title cut to 65 characters,
                // and the extension. For example, station "ABC" with title "News 7" gives
                // "ABC_News7.png", because spaces are removed.
                val name =
                    recitem.stationId + "_" + convertIntoFullFromHalfKigouForFileName(recitem.title).take(
                        65
                    ) + "." + ext
                val saveFile = File(savePath, fileName)
                source = File(cacheDir, name)
                // download blocks until the copy finishes. If the HEAD request does not return
                // 200, no file is written, and the metadata-only branch below is taken.
                download(recitem.image, source.absolutePath)
                val ffmpeg = Ffmpeg()
                // The downloaded original is deleted, and the PNG produced by ffmpeg takes its
                // place as the artwork source.
                if (ext != "png" && ext != "jpeg" && ext != "jpg") {
                    val pngName =
                        recitem.stationId + "_" + convertIntoFullFromHalfKigouForFileName(recitem.title).take(
                            65
                        ) + ".png"
                    dest = File(cacheDir, pngName)
                    ffmpeg.imageConvert(source.absolutePath, dest.absolutePath)
                    source.delete()
                    source = dest
                }
                // Tags are passed to Ffmpeg as "key=value" strings, and only fields that are not
                // empty are included.
                val list = arrayListOf<String>()
                if (recitem.title.isNotEmpty()) {
                    list.add("title=" + recitem.title)
                }
                if (recitem.pfm.isNotEmpty()) {
                    list.add("artist=" + recitem.pfm)
                }
                if (recitem.stationName.isNotEmpty()) {
                    list.add("album=" + recitem.stationName)
                }
                // This checks for the file rather than for success of the download or conversion;
                // a missing file falls back to writing the tags alone.
                if (source.exists()) {
                    ffmpeg.addCoverArt(saveFile, source, list)
                    source.delete()
                } else {
                    ffmpeg.addmetadata(saveFile, list)
                }
            }
        } catch (ex: Exception) {
            Debug.write(ex)
            Debug.write(ex.stackTraceToString())
        }
    }

    /**
     * Removes every notification this app has posted, including the job summary.
     */
    private fun cancelAllNotification() {
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    /**
     * Called during re-recording so that the old execution's notification disappears before the
     * new execution posts its own under a new id.
     */
    private fun cancelNotification(id: Int) {
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
    }

    /**
     * Writes each file in saveDir into a list.txt, using one "file '<path>'" line per file, and
     * has Ffmpeg join them into the directory saveFile under the name from newFileNameFileCnt. The
     * segment directory is deleted afterwards. The method returns the number of listed files: 0
     * when saveDir cannot be listed, or the count reached so far if an exception is thrown.
     */
    private fun concatFiles(
        saveDir: String,
        saveFile: String,
        fileName: String,
        metas: List<String>,
        title: String
    ): Int {
        Debug.write("concatFiles")
        var i = 0
        try {
            // Files are listed before list.txt is created, so the list file is not one of the
            // inputs. If the directory cannot be listed, the method returns 0 without writing
            // anything.
            val files = File(saveDir).listFiles() ?: return 0
            val fileListPath = Paths.get(saveDir, "list.txt")
            val fileListWriter =
                OutputStreamWriter(fileListPath.toFile().outputStream(), Charsets.UTF_8)
            i = files.size
            fileListWriter.buffered().use { of ->
                for (file in files) {
                    // Single quotes are removed from the path because they would close the quoted
                    // value in the list line.
                    of.appendLine("file '" + file.absolutePath.replace("'", "") + "'")
                }
            }
            val newFileNameFileCnt: String = newFileNameFileCnt(fileName, i)
            val metaData = metas.toMutableList()
            // The "@count" title suffix is added only when there are two or more segments,
            // matching the suffix on the file name.
            if (i >= 2 && title.isNotEmpty()) {
                metaData.add("title=" + title + "@" + i)
            }
            Ffmpeg().concat(Paths.get(saveFile, newFileNameFileCnt).toFile(), fileListPath.toFile(), metaData)
            // The whole segment directory, including list.txt, is removed once concat returns.
            File(saveDir).deleteRecursively()
            return i
        } catch (ex: Exception) {
            Debug.write(ex)
            return i
        }
    }

    /**
     * Removes half-width and full-width spaces and maps ASCII and half-width punctuation to
     * full-width forms, so titles can be used in file names. For example, "A/B: C?" becomes
     * "A／B：C？". No output character is itself an input of any replacement, so applying the
     * function again changes nothing. Titles sanitised in onStartJob can therefore pass through it
     * a second time when the file name is built.
     */
    private fun convertIntoFullFromHalfKigouForFileName(target: String): String {
        return target.replace(" ", "").replace("　", "").replace("!", "！").replace("#", "＃")
            .replace("$", "＄").replace("%", "％").replace("&", "＆").replace("ｰ", "ー")
            .replace("-", "－").replace("=", "＝").replace("^", "＾").replace("~", "～")
            .replace("|", "｜").replace("@", "＠").replace("`", "‘").replace("｢", "「")
            .replace("[", "［").replace("{", "｛").replace("+", "＋").replace(":", "：")
            .replace("*", "＊").replace("｣", "」").replace("]", "］").replace("}", "｝")
            .replace("､", "、").replace(",", "，").replace("<", "＜").replace(">", "＞").replace("/", "／")
            .replace("\\", "￥").replace("?", "？").replace("\"", "”").replace("'", "’")
    }

    /**
     * Removes the JSON mirror of recordingList; a failure is only logged.
     */
    private fun deleteRecordingItemJson() {
        try {
            File(applicationContext.filesDir, "recordingItem").delete()
        } catch (ex: Exception) {
            Debug.write(ex)
        }
    }

    /**
     * Sends a HEAD request and, only on HTTP 200, copies the URL's body to filepath in a
     * Default-dispatcher coroutine while this thread polls for completion once a second. Errors in
     * the copy and in the request are logged, not thrown.
     */
    private fun download(urlStr: String, filepath: String) {
        try {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val job: Job = CoroutineScope(Dispatchers.Default).launch {
                    try {
                        URL(urlStr).openStream().use { input ->
                            File(filepath).outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    } catch (e: Exception) {
                        Debug.write(e)
                    }
                }
                // The calling thread blocks here until the coroutine has finished, successfully or
                // not, so callers can check the file right after the method returns.
                while (!job.isCompleted) {
                    try {
                        // Clearing the interrupt status first keeps an earlier interrupt from
                        // making every sleep throw at once, which would turn the wait into a busy
                        // loop.
                        Thread.interrupted()
                        Thread.sleep(1000)
                    } catch (e: Exception) {
                    }
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            Debug.write(e)
        }
    }

    /**
     * Runs a raw command for the "test" action through the shared RecRadio; the job is finished by
     * the caller once this returns.
     */
    private suspend fun ffmpegExecCmd(cmd: String) {
        Debug.write("RecRadioJobService::ffmpegExecCmd")
        recRadio.exeFfmpeg(cmd)
    }

    private fun newFileNameFileCnt(fileName: String, cnt: Int): String {
        val ext = if (File(fileName).extension == "opus") {
            "m4a"
        } else {
            File(fileName).extension
        }
        return if (cnt >= 2) {
            "${File(fileName).nameWithoutExtension}@${cnt}.${ext}"
        } else {
            "${File(fileName).nameWithoutExtension}.${ext}"
        }
    }

    /**
     * Replaces the recording's notification (same id) with a dismissible, non-ongoing one stating
     * the cancellation. isSilent controls setOnlyAlertOnce.
     */
    private fun notificationCancel(
        context: Context, msg: String, id: Int, isSilent: Boolean, mParams: JobParameters
    ) {
        Debug.write("notificationCancel : executionId : " + id + "\"")
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, notifChannelId).apply {
                setSmallIcon(R.mipmap.ic_launcher_round)
                setContentTitle(msg)
                setContentText("キャンセルされました")
                priority = NotificationCompat.PRIORITY_DEFAULT
                setAutoCancel(false)
                setOnlyAlertOnce(isSilent)
                setOngoing(false)
            }
        val notification = builder.build()
        // Waits until no other final notification is being posted, claims the flag, and pauses a
        // second before notifying. Progress updates that arrive in the meantime are dropped by the
        // flag check in notificationRecording.
        while (lockNotification) {
            try {
                Thread.sleep(1000)
            } catch (ex: Exception) {
            }
        }
        lockNotification = true
        try {
            Thread.sleep(1000)
        } catch (ex: Exception) {
        }
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, notification)
        lockNotification = false
    }

    /**
     * Shows an indeterminate bar for the conversion step. It is skipped entirely while a final
     * notification holds lockNotification.
     */
    private fun notificationConverting(
        context: Context, msg: String, id: Int, mParams: JobParameters
    ) {
        if (lockNotification) {
            return
        }
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, notifChannelId).apply {
                setSmallIcon(R.mipmap.ic_launcher_round)
                setContentTitle(msg)
                setProgress(0, 0, true)
                priority = NotificationCompat.PRIORITY_LOW
                setAutoCancel(false)
                setOnlyAlertOnce(true)
            }
        val notification = builder.build()
        // Refreshes the job summary first, so its recording count stays current.
        notificationJobStart(context, mParams)
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, notification)
    }

    /**
     * Posts an expandable error text and then ends the job with jobFinished, reschedule false.
     * Every caller therefore ends the job by reporting an error.
     */
    private fun notificationError(
        context: Context, title: String, msg: String, id: Int, mParams: JobParameters
    ) {
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, notifChannelId).apply {
                setSmallIcon(R.mipmap.ic_launcher_round)
                setContentTitle(title)
                priority = NotificationCompat.PRIORITY_LOW
                setAutoCancel(false)
                setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            }
        val notification = builder.build()
        // The extra two-second pause applies only when Ffmpeg reports that nothing is running, and
        // it comes on top of the lock wait below.
        if (!Ffmpeg.isRunning()) {
            try {
                Thread.sleep(2000)
            } catch (ex: Exception) {
            }
        }
        while (lockNotification) {
            try {
                Thread.sleep(1000)
            } catch (ex: Exception) {
            }
        }
        lockNotification = true
        try {
            Thread.sleep(1000)
        } catch (ex: Exception) {
        }
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, notification)
        lockNotification = false
        // This runs after the notification is posted, so the error stays visible after the job
        // ends.
        jobFinished(mParams, false)
    }

    /**
     * Rebuilds the ongoing summary, whose title carries recordingList.size; for example, two
     * entries produce "2 番組を録音中". It attaches the summary to this job with setNotification. Many
     * notification methods call this, so the count follows additions and removals in
     * recordingList.
     */
    private fun notificationJobStart(context: Context, mParams: JobParameters) {
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, notifChannelId).apply {
                setSmallIcon(R.mipmap.ic_launcher_round)
                setContentTitle("${recordingList.size} 番組を録音中")
                priority = NotificationCompat.PRIORITY_DEFAULT
                setOnlyAlertOnce(true)
                setAutoCancel(false)
                setOngoing(true)
            }
        val notification = builder.build()
        // FLAG_NO_CLEAR keeps the summary from being removed by the user's clear-all action.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
        setNotification(mParams, notifId, notification, 1)
    }

    /**
     * Posts the per-execution progress notification with a button that broadcasts actionCancel and
     * the execution id to RecordingCancelBroadcastReceiver. For a recording without a known end
     * (hasEnd false), the bar is indeterminate and the button label changes from "キャンセル" to
     * "録音終了".
     */
    private fun notificationRecording(
        context: Context, msg: String, text: String, id: Int, progressMax: Int,
        progress: Int, hasEnd: Boolean, isSilent: Boolean, mParams: JobParameters, addCancelButton: Boolean = false
    ) {
        var isIndeterminate = false
        Debug.write("notificationRecording : executionId : " + id)
        // The update is dropped rather than queued while a final notification holds the lock.
        if (lockNotification) {
            return
        }
        val intent = Intent(this, RecordingCancelBroadcastReceiver::class.java)
        intent.action = actionCancel
        intent.putExtra("executionId : ", id)
        intent.putExtra("executionId", id)
        intent.putExtra("isForegroundService", false)
        // Using the execution id as request code gives each recording its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and a mutability flag is
        // required from Android 12.
        val pendingIntent: PendingIntent =
            PendingIntent.getBroadcast(
                this,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        var actionLabel = "キャンセル"
        // hasEnd false means progressMax/progress cannot describe the recording, so the bar is
        // forced to indeterminate.
        if (!hasEnd) {
            actionLabel = "録音終了"
            isIndeterminate = true
        }
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, notifChannelId).apply {
                setSmallIcon(R.mipmap.ic_launcher_round)
                setContentTitle(msg)
                priority = NotificationCompat.PRIORITY_LOW
                setProgress(progressMax, progress, isIndeterminate)
                setAutoCancel(false)
                setOnlyAlertOnce(isSilent)
                setOngoing(true)
                setContentText(text)
                // The button appears while progress differs from progressMax, or at equal values
                // only when addCancelButton is set. The start call (100, 0) therefore shows it,
                // while the cancel and re-record calls (100, 100, false) show no button.
                if (progressMax != progress) {
                    addAction(android.R.drawable.ic_menu_close_clear_cancel, actionLabel, pendingIntent)
                } else if (addCancelButton) {
                    addAction(android.R.drawable.ic_menu_close_clear_cancel, actionLabel, pendingIntent)
                    setOngoing(true)
                }
            }
        val notification = builder.build()
        // The notification can be cleared by the user only once progress has reached its maximum.
        if (progressMax != progress) {
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
        }
        // The job summary is refreshed on every progress tick, before the per-recording
        // notification is posted.
        notificationJobStart(context, mParams)
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, notification)
    }

    /**
     * Posts the final result on the execution's id with the same lock-and-pause sequence as
     * notificationCancel. The notification is ongoing, so the user cannot swipe it away.
     */
    private fun notificationRecordingFinished(
        context: Context, msg: String, text: String, id: Int, mParams: JobParameters
    ) {
        Debug.write("notificationRecordingFinished : executionId : " + id)
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, notifChannelId).apply {
                setSmallIcon(R.mipmap.ic_launcher_round)
                setContentTitle(msg)
                setContentText(text)
                priority = NotificationCompat.PRIORITY_DEFAULT
                setAutoCancel(false)
                setOnlyAlertOnce(false)
                setOngoing(true)
            }
        val notification = builder.build()
        while (lockNotification) {
            try {
                Thread.sleep(1000)
            } catch (ex: Exception) {
            }
        }
        lockNotification = true
        try {
            Thread.sleep(1000)
        } catch (ex: Exception) {
        }
        // Callers remove the item from recordingList before calling this method, so the refreshed
        // summary already shows the reduced count.
        notificationJobStart(context, mParams)
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, notification)
        lockNotification = false
    }

    /**
     * Creates the channel only when none exists under notifChannelId. An existing channel, and any
     * settings the user changed on it, is left untouched.
     */
    private fun notificationServiceInit() {
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel: NotificationChannel? =
            notificationManager.getNotificationChannel(notifChannelId)
        if (notificationChannel == null) {
            val newChannel = NotificationChannel(
                notifChannelId, "録音", NotificationManager.IMPORTANCE_DEFAULT
            )
            newChannel.description = "録音状態を通知します"
            notificationManager.createNotificationChannel(newChannel)
        }
    }

    /**
     * Starts an HLS recording with a new RecRadio and routes its callbacks into this service. The
     * same item object is passed to the start callback, so it becomes the recordingList entry for
     * the new execution id.
     */
    internal fun recRadio(
        context: Context, item: RadioRecordingItem, hlsUrl: String, token: String,
        saveDir: String, fileName: String, metas: List<String>, mParams: JobParameters
    ) {
        RecRadio().recHls(hlsUrl, token, saveDir, fileName, metas, item, object : RecRadio.RecordingCallback {
            override fun start(executionId: Int) {
                recordingCallBackStart(context, executionId, item, mParams)
            }

            // Routes the cancel to a discard or a keep, depending on hasEnd.
            override fun cancel(executionId: Int, saveDir: String, fileName: String) {
                Debug.write("override cancel")
                // an unknown or finite recording is discarded, an open-ended one is kept
                if (recordingList[executionId]?.hasEnd ?: true) {
                    recordingCallBackCancel(context, executionId, saveDir, fileName, mParams)
                } else {
                    recordingCallBackFinished(context, executionId, saveDir, fileName, mParams)
                }
            }

            // Progress is forced to 100 and an indeterminate converting notification is shown.
            override fun converting(executionId: Int) {
                Debug.write("recHls converting")
                convertingCallBackRecording(context, executionId, mParams)
            }

            // Failures from RecRadio go to recordingCallBackFailure, which reports the error and
            // ends the job.
            override fun failure(executionId: Int, e: Exception, saveDir: String, fileName: String) {
                Debug.write("failure")
                recordingCallBackFailure(context, e, executionId, saveDir, fileName, mParams)
            }

            // A stream that ends for an item with hasEnd true is finalised. Any other case goes to
            // re-recording, including open-ended items and ids no longer in recordingList;
            // re-recording does nothing for an unknown id.
            override fun finished(executionId: Int, saveDir: String, fileName: String) {
                Debug.write("fuc finished")
                if (recordingList[executionId]?.hasEnd == true) {
                    recordingCallBackFinished(context, executionId, saveDir, fileName, mParams)
                } else {
                    recordingCallBackReRecording(context, executionId, saveDir, fileName, mParams)
                }
            }

            // statistics may be null; recordingCallBackRecording then shows a zeroed notification
            // with a button.
            override fun recording(
                executionId: Int, statistics: Statistics?, fileName: String
            ) {
                recordingCallBackRecording(context, executionId, statistics, fileName, mParams)
            }
        })
    }

    /**
     * Same callback routing as recRadio, but the stream is read through RecRadio.recWebSocket,
     * which also receives the context.
     */
    internal fun recWebSocket(
        context: Context, item: RadioRecordingItem, hlsUrl: String, token: String,
        saveDir: String, fileName: String, metas: List<String>, mParams: JobParameters
    ) {
        RecRadio().recWebSocket(
            context, hlsUrl, token, saveDir, fileName, metas, item, object : RecRadio.RecordingCallback {
                override fun start(executionId: Int) {
                    recordingCallBackStart(context, executionId, item, mParams)
                }

                override fun cancel(executionId: Int, saveDir: String, fileName: String) {
                    Debug.write("recWebSocket cancel")
                    if (recordingList[executionId]?.hasEnd ?: true) {
                        recordingCallBackCancel(context, executionId, saveDir, fileName, mParams)
                    } else {
                        recordingCallBackFinished(context, executionId, saveDir, fileName, mParams)
                    }
                }

                override fun converting(executionId: Int) {
                    Debug.write("recWebSocket converting")
                    convertingCallBackRecording(context, executionId, mParams)
                }

                override fun failure(
                    executionId: Int, e: Exception, saveDir: String, fileName: String
                ) {
                    Debug.write("failure")
                    recordingCallBackFailure(context, e, executionId, saveDir, fileName, mParams)
                }

                override fun finished(executionId: Int, saveDir: String, fileName: String) {
                    Debug.write("recWebSocket finished")
                    if (recordingList[executionId]?.hasEnd == true) {
                        recordingCallBackFinished(context, executionId, saveDir, fileName, mParams)
                    } else {
                        recordingCallBackReRecording(context, executionId, saveDir, fileName, mParams)
                    }
                }

                override fun recording(
                    executionId: Int, statistics: Statistics?, fileName: String
                ) {
                    recordingCallBackRecording(
                        context, executionId, statistics, fileName, mParams
                    )
                }
            })
    }

    /**
     * Serialises the whole map with Gson, keyed by execution id, and overwrites
     * filesDir/recordingItem. Called after each change, so the file mirrors the map; errors are
     * logged.
     */
    private fun writeRecordingItemJson() {
        try {
            // An empty map removes the file instead of writing an empty object.
            if (recordingList.isEmpty()) {
                deleteRecordingItemJson()
                return
            }
            val json = Gson().toJson(recordingList)
            val file = File(applicationContext.filesDir, "recordingItem")
            OutputStreamWriter(file.outputStream(), Charsets.UTF_8).use { it.write(json) }
        } catch (e: Exception) {
            Debug.write(e)
        }
    }

    /**
     * For a known id, it shows the converting notification and saves the entry with progressTime
     * and duration both set to 100, so the stored state reads as complete. Unknown ids are
     * ignored.
     */
    fun convertingCallBackRecording(context: Context, executionId: Int, mParams: JobParameters) {
        recordingList[executionId]?.let {
            notificationConverting(context, "変換中 ： " + it.title, executionId, mParams)
            recordingList[executionId]?.progressTime = 100
            recordingList[executionId]?.duration = 100
            writeRecordingItemJson()
        }
    }

    /**
     * Checks whether any running service has the given class name. From Android 8,
     * getRunningServices reports only the caller's own services.
     */
    fun isServiceRunning(context: Context, serviceClassName: String): Boolean {
        val activityManager =
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        val runningServices = activityManager.getRunningServices(Int.MAX_VALUE)

        return runningServices.any {
            it.service.className == serviceClassName
        }
    }

    /**
     * Entry point for each scheduled job. It dispatches on the "action" extra, and the record_hls
     * action continues past the switch into the shared item parsing below.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Debug.write("RecRadioJobService::onStartJob")
        try {
            notificationServiceInit()
            // The summary notification is attached before any branch runs, so even the test and
            // cancel actions start with it.
            notificationJobStart(this, params)
            val extras: BaseBundle = params.extras
            var item: RadioRecordingItem? = null
            // Base directory cacheDir/recording; the radiko and other branches below replace it
            // with a per-recording subdirectory.
            var path = Paths.get(this.cacheDir.absolutePath, saveDirName)
            when (extras.getString("action")) {
                // Runs the command on scope and finishes the job when it returns.
                actionTest -> {
                    val cmd = extras.getString("cmd")
                    if (cmd != null) {
                        scope.launch {
                            ffmpegExecCmd(cmd)
                            jobFinished(params, false)
                        }
                    }
                    return true
                }
                actionRecordTimefree -> {
                    return onStartJobTimefreeRecord(extras, params)
                }
                actionRecordWebSocket -> {
                    return onStartJobWebSocketRecord(extras, path, params)
                }
                // Handles the notification button. It stops token re-fetching, marks the entry
                // cancelled so recordingCallBackRecording stops updating it, and shows an "ending"
                // notification. It then cancels the FFmpeg session and finishes this job. The
                // recording's own job is ended later by whichever callback FFmpeg's cancellation
                // triggers.
                actionCancel -> {
                    Debug.write("actionCancel")
                    radiko.setStopRegetToken(true)
                    // A missing id yields 0, and no FFmpeg session is cancelled for ids of 0 or
                    // below.
                    val id = extras.getInt("executionId", 0)
                    val canceledItem = recordingList[id]
                    canceledItem?.let {
                        recordingList[id]?.isCanceled = true
                        recordingList[id]?.isForegroundService = false
                    }
                    // The title falls back to the bare text when the id is not in recordingList.
                    val title = if (canceledItem != null) {
                        "終了処理中：" + canceledItem.title
                    } else {
                        "終了処理中"
                    }
                    try {
                        Thread.sleep(2000)
                    } catch (ex: Exception) {
                    }
                    // Called with 100/100, hasEnd false and no extra button, this shows an
                    // indeterminate bar without an action, so the cancel cannot be pressed twice.
                    notificationRecording(this, title, "", id, 100, 100, false, true, params, false)
                    try {
                        if (id > 0) {
                            FFmpegKit.cancel(id.toLong())
                        }
                        // Only ids already present in these preferences are set to true. This
                        // class never adds new keys there; it only flips, removes or clears them.
                        val prefs = getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE)
                        if (prefs.contains(id.toString())) {
                            prefs.edit { putBoolean(id.toString(), true) }
                        }
                        // The JSON mirror is removed only when Ffmpeg reports that nothing is
                        // running.
                        if (!Ffmpeg.isRunning()) {
                            deleteRecordingItemJson()
                        }
                        jobFinished(params, false)
                        return true
                    } catch (ex: Exception) {
                        Debug.write(ex)
                        try {
                            Thread.sleep(2000)
                        } catch (ex: Exception) {
                        }
                        notificationError(this, "エラー(1)", ex.message + " \n " + ex.stackTraceToString(), 9999, params)
                        return true
                    }
                }
                // Intentionally empty, so execution falls through to the parsing code below.
                // Unknown actions return without starting anything.
                actionRecordHls -> {
                }
                else -> {
                    // Unknown actions end onStartJob here without calling jobFinished.
                    return true
                }
            }
            try {
                // The extra is parsed with Jackson. requestCode defaults to 0, and recEndDateTime
                // is set only when the extra exists, parsed as ISO date-time.
                val itemJson = extras.getString("RadioRecordingItem").toString()
                item = jacksonObjectMapper().readValue<RadioRecordingItem>(itemJson)
                item.requestCode = if (extras.containsKey("requestCode")) {
                    extras.getInt("requestCode", 0)
                } else {
                    0
                }
                if (extras.containsKey("recEndDateTime")) {
                    item.recEndDateTime = LocalDateTime.parse(
                        extras.getString("recEndDateTime").toString(), DateTimeFormatter.ISO_DATE_TIME
                    )
                }
                // The title is sanitised once here, and later uses pass it through the same
                // function again without change.
                item.title = convertIntoFullFromHalfKigouForFileName(item.title)
                // Only "radiruOnDemand" items get a known end; every other service is recorded as
                // open-ended.
                item.hasEnd = false
                if (item.service == "radiko") {
                    item.hasEnd = false
                } else if (item.service == "radiruOnDemand") {
                    item.hasEnd = true
                }
            } catch (ex: Exception) {
                Debug.write(ex)
                // On a parse failure, item stays null and nothing is started. The error
                // notification uses a random id in 9000..9999 and ends the job.
                notificationError(this, "エラー(2)", ex.stackTraceToString(), (9000..9999).random(), params)
            }
            // The rest runs on a plain thread because the token and URL lookups do network I/O,
            // which Android does not allow on the main thread where onStartJob is called.
            item?.let { rec ->
                Thread {
                    if (rec.service == "radiko") {
                        // For "radiko", the stream URL and token come from getHlsUrlV3. Each falls
                        // back separately: the URL to the item's own streamUrl, and the token to a
                        // separate getToken call.
                        val hlsInfo = radiko.getHlsUrlV3(
                            this,
                            rec.stationId,
                            rec.areaId,
                            resources.assets
                        )
                        val hlsUrl =
                            if (hlsInfo.containsKey("streamUrl") && !hlsInfo["streamUrl"].isNullOrEmpty()) {
                                hlsInfo["streamUrl"].toString()
                            } else {
                                rec.streamUrl
                            }
                        var token = if (hlsInfo.containsKey("token") && !hlsInfo["token"].isNullOrEmpty()) {
                            hlsInfo["token"].toString()
                        } else {
                            ""
                        }
                        if (token.isEmpty()) {
                            token = radiko.getToken(this, rec.areaId, resources.assets)
                        }
                        // Recording starts only when both a URL and a token exist; otherwise an
                        // error notification ends the job.
                        if (hlsUrl.isNotEmpty() && token.isNotEmpty()) {
                            val formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                            // The result is the station id, "_", the title cut to 65 characters,
                            // "_", and the current time as yyyyMMddHHmmss. For example, "ABC" with
                            // "News7" gives "ABC_News7_<timestamp>".
                            val fileName =
                                rec.stationId + "_" + convertIntoFullFromHalfKigouForFileName(rec.title).take(
                                    65
                                ) + "_" + LocalDateTime.now().format(formatter)
                            // The name becomes a segment directory. The first segment inside it is
                            // "1.m4a", and rec.fileName holds the final joined name, so on finish
                            // the two names differ and concatFiles runs.
                            path = Paths.get(path.toString(), fileName)
                            rec.fileName = "$fileName.m4a"
                            val concatFileName = "1.m4a"
                            val list = arrayListOf<String>()
                            if (rec.title.isNotEmpty()) {
                                list.add("title=" + convertIntoFullFromHalfKigouForFileName(rec.title))
                            }
                            if (rec.pfm.isNotEmpty()) {
                                list.add("artist=" + rec.pfm)
                            }
                            if (rec.stationName.isNotEmpty()) {
                                list.add("album=" + rec.stationName)
                            }
                            // The reservation with this request code is deleted before recording
                            // begins.
                            ReserveManager(this).deleteItem(rec.requestCode)
                            // Called directly on this thread; the non-radiko branch below launches
                            // it on scope instead.
                            recRadio(this, rec, hlsUrl, token, path.toString(), concatFileName, list, params)
                            return@Thread
                        } else {
                            try {
                                Thread.sleep(2000)
                            } catch (ex: Exception) {
                            }
                            notificationError(this, "エラー(1)", "ラジオ配信サーバーから情報が得られませんでした", 9999, params)
                            return@Thread
                        }
                    } else {
                        // Other services need no token. An item with a known end also gets its
                        // start time in the name, for example "ABC_News7_<starttime>(<now>)".
                        val formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                        var fileName = rec.stationId + "_" + convertIntoFullFromHalfKigouForFileName(
                            rec.title
                        ).take(65) + "_" + LocalDateTime.now().format(formatter)
                        if (rec.hasEnd) {
                            fileName = rec.stationId + "_" + convertIntoFullFromHalfKigouForFileName(
                                rec.title
                            ).take(65) + "_" + rec.starttime + "(" + LocalDateTime.now().format(
                                formatter
                            ) + ")"
                        }
                        path = Paths.get(path.toString(), fileName)
                        rec.fileName = "$fileName.m4a"
                        val concatFileName = "1.m4a"
                        val list = arrayListOf<String>()
                        if (rec.title.isNotEmpty()) {
                            list.add("title=" + rec.title)
                        }
                        if (rec.pfm.isNotEmpty()) {
                            list.add("artist=" + rec.pfm)
                        }
                        if (rec.stationName.isNotEmpty()) {
                            list.add("album=" + rec.stationName)
                        }
                        ReserveManager(this).deleteItem(rec.requestCode)
                        scope.launch {
                            recRadio(this@RecRadioJobService, rec, rec.streamUrl, "", path.toString(), concatFileName, list, params)
                        }
                    }
                }.start()
            }
        } catch (ex: Exception) {
            // Any other exception produces an error notification with id 9999, which also ends the
            // job.
            Debug.write(ex)
            try {
                Thread.sleep(2000)
            } catch (ex: Exception) {
            }
            notificationError(this, "エラー(1)", ex.message + " \n " + ex.stackTraceToString(), 9999, params)
        }
        return true
    }

    /**
     * Handles the record_websocket action with the same parse-then-thread pattern as onStartJob,
     * and returns true in every case.
     */
    private fun onStartJobWebSocketRecord(
        extras: BaseBundle,
        path: Path,
        params: JobParameters
    ): Boolean {
        var item: RadioRecordingItem? = null
        try {
            val itemJson = extras.getString("RadioRecordingItem").toString()
            item = jacksonObjectMapper().readValue<RadioRecordingItem>(itemJson)
            item.title = convertIntoFullFromHalfKigouForFileName(item.title)
            item.requestCode = if (extras.containsKey("requestCode")) {
                extras.getInt("requestCode", 0)
            } else {
                0
            }
            if (extras.containsKey("recEndDateTime")) {
                item.recEndDateTime = LocalDateTime.parse(
                    extras.getString("recEndDateTime").toString(),
                    DateTimeFormatter.ISO_DATE_TIME
                )
            }
            // Items parsed here are always treated as open-ended, so a stream that ends goes to
            // re-recording rather than finishing.
            item.hasEnd = false
        } catch (ex: Exception) {
            Debug.write(ex)
            try {
                Thread.sleep(2000)
            } catch (ex: Exception) {
            }
            notificationError(this, "エラー(2)", ex.stackTraceToString(), (9000..9999).random(), params)
        }
        item?.let { rec ->
            Thread {
                // Only items whose service is "jcba" start a recording here.
                if (rec.service == "jcba") {
                    val formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                    var fileName = rec.stationId + "_" + convertIntoFullFromHalfKigouForFileName(
                        rec.title
                    ).take(65) + "_" + LocalDateTime.now().format(formatter)
                    if (rec.hasEnd) {
                        fileName = rec.stationId + "_" + rec.title + "_" + rec.starttime + "(" + LocalDateTime.now().format(
                            formatter
                        ) + ")"
                    }
                    // As with HLS, a per-recording directory is used; segments start at "1.opus".
                    // rec.fileName ends in ".opus", which newFileNameFileCnt maps to ".m4a" for
                    // the joined file.
                    val savePath = Paths.get(path.toString(), fileName)
                    rec.fileName = "$fileName.opus"
                    val concatFileName = "1.opus"
                    val list = arrayListOf<String>()
                    if (rec.title.isNotEmpty()) {
                        list.add("title=" + convertIntoFullFromHalfKigouForFileName(rec.title))
                    }
                    if (rec.pfm.isNotEmpty()) {
                        list.add("artist=" + convertIntoFullFromHalfKigouForFileName(rec.pfm))
                    }
                    if (rec.stationName.isNotEmpty()) {
                        list.add("album=" + convertIntoFullFromHalfKigouForFileName(rec.stationName))
                    }
                    ReserveManager(this).deleteItem(rec.requestCode)
                    // The recording is launched on scope, so the thread created above ends right
                    // after this call.
                    scope.launch {
                        recWebSocket(this@RecRadioJobService, rec, rec.streamUrl, "", savePath.toString(), concatFileName, list, params)
                    }
                }
            }.start()
        }
        return true
    }

    /**
     * Handles the record_timefree action for items with a known end. The file is written straight
     * into cacheDir/recording under its final name, so the finish path sees equal names, skips
     * concatenation and uses a segment count of 1.
     */
    private fun onStartJobTimefreeRecord(
        extras: BaseBundle,
        params: JobParameters
    ): Boolean {
        var item: RadioRecordingItem? = null
        val path = Paths.get(this.cacheDir.absolutePath, saveDirName)
        try {
            val itemJson = extras.getString("RadioRecordingItem").toString()
            item = jacksonObjectMapper().readValue<RadioRecordingItem>(itemJson)
            item.title = convertIntoFullFromHalfKigouForFileName(item.title)
            // With hasEnd true, the cancel callback discards the file and the finished callback
            // finalises it instead of re-recording.
            item.hasEnd = true
            item.requestCode = if (extras.containsKey("requestCode")) {
                extras.getInt("requestCode", 0)
            } else {
                0
            }
        } catch (ex: Exception) {
            Debug.write(ex)
            try {
                Thread.sleep(2000)
            } catch (ex: Exception) {
            }
            notificationError(
                this,
                "エラー(2)",
                ex.message + " \n " + ex.stackTraceToString(),
                9999,
                params
            )
        }
        item?.let { rec ->
            Thread {
                val formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                // The name contains the programme start ft and the current time, for example
                // "ABC_News7_<ft>(<now>).m4a".
                var fileName =
                    rec.stationId + "_" + convertIntoFullFromHalfKigouForFileName(rec.title).take(65) + "_" + rec.ft + "(" + LocalDateTime.now()
                        .format(formatter) + ")"
                rec.fileName = "$fileName.m4a"
                // From here on, fileName includes the extension, matching rec.fileName exactly.
                fileName = rec.fileName
                val list = arrayListOf<String>()
                if (rec.title.isNotEmpty()) {
                    list.add("title=" + convertIntoFullFromHalfKigouForFileName(rec.title))
                }
                if (rec.pfm.isNotEmpty()) {
                    list.add("artist=" + convertIntoFullFromHalfKigouForFileName(rec.pfm))
                }
                if (rec.stationName.isNotEmpty()) {
                    list.add("album=" + convertIntoFullFromHalfKigouForFileName(rec.stationName))
                }
                var token = ""
                // When streamUrl already contains the fixed playlist path checked here, the token
                // stored on the item is reused. Otherwise the URL is rebuilt from station, ft and
                // to, and a fresh token is fetched.
                if (rec.streamUrl.contains("tf-f-rpaa-radiko.smartstream.ne.jp/tf/playlist.m3u8")) {
                    token = rec.token
                } else {
                    rec.streamUrl =
                        radiko.buildTimeFreePlaylistApiUrlV2(rec.stationId, rec.ft, rec.to)
                    token = radiko.getToken(this, rec.areaId, resources.assets)
                }
                ReserveManager(this).deleteItem(rec.requestCode)
                scope.launch {
                    recRadio(this@RecRadioJobService, rec, rec.streamUrl, token, path.toString(), fileName, list, params)
                }
            }.start()
        }
        return true
    }

    /**
     * Called when the system stops the job. It cancels each tracked FFmpeg session one second
     * apart, then all sessions, and clears the cancel marks. Exceptions are swallowed. Returning
     * true asks JobScheduler to reschedule the job.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        Debug.write("RecRadioJobService::onStopJob")
        try {
            for (id in recordingList.keys) {
                Debug.write(id)
                FFmpegKit.cancel(id.toLong())
                Thread.sleep(1000)
            }
            FFmpegKit.cancel()
            val prefs = getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE)
            Thread.interrupted()
            prefs.edit { clear() }
        } catch (ex: Exception) {
        }
        return true
    }

    /**
     * For a known id, it deletes the partial file saveDir/fileName, drops the entry, rewrites the
     * JSON and shows the cancelled notification. It then cleans up if FFmpeg is idle, waits a
     * second and ends the job. An unknown id skips straight to the cleanup.
     */
    fun recordingCallBackCancel(
        context: Context, executionId: Int, saveDir: String, fileName: String, mParams: JobParameters
    ) {
        Debug.write("recordingCallBackCancel executionId : " + executionId)
        recordingList[executionId]?.let {
            val saveFile = File(saveDir + "/" + fileName)
            if (saveFile.exists()) {
                saveFile.delete()
            }
            recordingList.remove(executionId)
            writeRecordingItemJson()
            notificationCancel(context, "キャンセル ： " + it.title, executionId, false, mParams)
        }
        if (!Ffmpeg.isRunning()) {
            deleteRecordingItemJson()
            try {
                // The whole segment directory is removed only when no cancel marks remain in the
                // preferences.
                if (context.getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE).all.isEmpty()) {
                    File(saveDir).deleteRecursively()
                }
            } catch (ex: Exception) {
            }
        }
        try {
            Thread.sleep(1000)
        } catch (ex: Exception) {
        }
        jobFinished(mParams, false)
    }

    /**
     * Reports a failed recording, then removes the entry, cleans up and ends the job.
     */
    fun recordingCallBackFailure(
        context: Context,
        e: Exception,
        executionId: Int,
        saveDir: String,
        fileName: String,
        mParams: JobParameters
    ) {
        Debug.write("recordingCallBackFailure executionId : " + executionId + " saveDir : " + saveDir + " fileName : " + fileName)
        // Unknown ids get a random notification id in 9000..9999 and an empty title; known ids
        // reuse the execution id, so the error replaces the progress notification.
        var id = (9000..9999).random()
        var msg = "エラーが発生しました。 " + e.message + " / " + e.stackTraceToString()
        var title = ""
        recordingList[executionId]?.let {
            id = executionId
            title = it.title
            // For the "ag" service, the stack trace is replaced by a fixed message.
            if (it.service == "ag") {
                msg = "エラーが発生しました。\nラジオ配信データが正常に取得できませんでした。"
            }
            recordingList.remove(executionId)
        }
        // The JSON is rewritten before the notification, and notificationError itself calls
        // jobFinished.
        writeRecordingItemJson()
        notificationError(context, "録音失敗：" + title, msg, id, mParams)

        if (!Ffmpeg.isRunning()) {
            deleteRecordingItemJson()
            try {
                if (context.getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE).all.isEmpty()) {
                    File(saveDir).deleteRecursively()
                }
                Thread.sleep(3000)
            } catch (ex: Exception) {
            }
        }
        jobFinished(mParams, false)
    }

    /**
     * Finalises a recording. It joins segments if needed, adds cover art and tags, inserts the
     * file into the media store and posts the result. It then clears cancel marks, removes the
     * segment directory when idle, and ends the job. If the id is no longer tracked, only the
     * cleanup part runs.
     */
    fun recordingCallBackFinished(
        context: Context,
        executionId: Int,
        saveDir: String,
        fileName: String,
        mParams: JobParameters
    ) {
        Debug.write("finished executionId : " + executionId)
        try {
            val item = recordingList[executionId]
            val wsIsCanceledPref = context.getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE)
            if (item != null) {
                // Progress is set to full before the slower steps, so the JSON shows the item as
                // done while it is being processed.
                recordingList[executionId]?.progressTime = 100
                recordingList[executionId]?.duration = 100
                writeRecordingItemJson()
                // Finished files live directly in cacheDir/recording, while saveDir is the segment
                // directory under it.
                val path = Paths.get(this.cacheDir.absolutePath, saveDirName)
                // The title tag is left out here because concatFiles adds it with an "@count"
                // suffix when there are several parts, and addCoverArt writes it otherwise.
                val list = arrayListOf<String>()
                if (item.pfm.isNotEmpty()) {
                    list.add("artist=" + item.pfm)
                }
                if (item.stationName.isNotEmpty()) {
                    list.add("album=" + item.stationName)
                }
                // HLS and WebSocket segments ("2.m4a" and similar) differ from item.fileName and
                // are joined. A timefree file already carries item.fileName, so the count is 1.
                val i = if (fileName != item.fileName) {
                    concatFiles(saveDir, path.toString(), item.fileName, list, item.title)
                } else {
                    1
                }
                val file = newFileNameFileCnt(item.fileName, i)
                if (i >= 2) {
                    item.title += "@$i"
                }
                // Cover art needs a download, so it is skipped while there is no connection, and
                // the file keeps only what concatFiles wrote.
                val networkState = NetworkConnectionState()
                if (networkState.canConnection(context)) {
                    addCoverArt(context, item, path.toString(), file)
                } else {
                    Debug.write("addCoverArt ネットワークエラー : " + item.title)
                }
                val mediaStoreController = MediaStoreController(applicationContext.contentResolver)
                // audioInsert yields a media id or null. The id is stored, the entry is marked
                // completed and saved, and it stays in the JSON for at least a second before it is
                // removed.
                val mediaId: String? = mediaStoreController.audioInsert(file, path.toString())
                if (recordingList.containsKey(executionId)) {
                    if (mediaId != null) {
                        recordingList[executionId]?.mediaStoreID = mediaId
                    }
                    recordingList[executionId]?.completed = true
                    writeRecordingItemJson()
                    runBlocking {
                        delay(1000)
                    }
                }
                recordingList.remove(executionId)
                var msg = "録音完了：" + item.title
                // An empty or null media id selects the registration-failure text. The network
                // check at notification time takes precedence over both messages.
                if (mediaId.isNullOrEmpty()) {
                    msg = "録音失敗(登録に失敗しました)：" + item.title
                }
                notificationRecordingFinished(context, if (!networkState.canConnection(context)) "録音失敗(ネットワークエラー)：" + item.title else msg, "", executionId, mParams)
                runBlocking {
                    delay(1000)
                }
            }
            writeRecordingItemJson()
            // With nothing left recording, all cancel marks are cleared. Otherwise each mark set
            // to true is removed after a two-second pause, and marks that are not true are kept.
            if (recordingList.isEmpty()) {
                try {
                    Thread.interrupted()
                    wsIsCanceledPref.edit { clear() }
                } catch (ex: Exception) {
                }
            } else {
                val prefs: MutableMap<String, *> = wsIsCanceledPref.all
                for (pref in prefs) {
                    val value = pref.value
                    if (value.toString() == "true" && value != null) {
                        try {
                            Thread.interrupted()
                            Thread.sleep(2000)
                            if (value.toString() == "true") {
                                wsIsCanceledPref.edit { remove(pref.key) }
                            }
                        } catch (ex: Exception) {
                        }
                    }
                }
            }
            // The segment directory and JSON are removed only when FFmpeg is idle and no cancel
            // marks remain.
            if (!Ffmpeg.isRunning()) {
                if (wsIsCanceledPref.all.isEmpty()) {
                    File(saveDir).deleteRecursively()
                    deleteRecordingItemJson()
                    try {
                        Thread.interrupted()
                        Thread.sleep(2000)
                    } catch (ex: Exception) {
                    }
                }
            }
            // The job is ended even when the id was unknown.
            jobFinished(mParams, false)
        } catch (e: Exception) {
            // Any exception during finishing is logged, followed by a three-second pause, and the
            // job still ends.
            Debug.write(e)
            Debug.write(e.stackTraceToString())
            try {
                Thread.interrupted()
                Thread.sleep(3000)
            } catch (ex: Exception) {
            }
            jobFinished(mParams, false)
        }
    }

    /**
     * Restarts a stream that ended for an open-ended recording. It shows a processing notification
     * and then, on a new thread, starts the next segment in the same saveDir with the same item.
     * The new execution id is registered by the start callback. If no restart is possible, it
     * finalises what was recorded.
     */
    fun recordingCallBackReRecording(
        context: Context,
        executionId: Int,
        saveDir: String,
        fileName: String,
        mParams: JobParameters
    ) {
        Debug.write("recordingCallBackReRecording executionId : " + executionId)
        try {
            recordingList[executionId]?.let {
                // Called with 100/100 and no extra button, so the notification has no action while
                // the restart is prepared.
                notificationRecording(context, "再録音処理中：" + it.title, "", executionId, 100, 100, false, true, mParams, false)
                recordingList[executionId]?.progressTime = 100
                recordingList[executionId]?.duration = 100
                writeRecordingItemJson()
                Thread {
                    if (it.service == "radiko") {
                        // For "radiko", a fresh token is required; without one, the recording is
                        // finalised immediately.
                        val token = radiko.getToken(context, it.areaId, resources.assets)
                        if (token.isNotEmpty()) {
                            var name = File(fileName).nameWithoutExtension
                            val ext = File(fileName).extension
                            // Numeric segment names are incremented ("1.m4a" to "2.m4a"); other
                            // names get "*" before the extension ("a.m4a" to "a*.m4a").
                            val i = name.toIntOrNull()
                            if (i != null) {
                                name = "${i + 1}.${ext}"
                            } else {
                                name = "$name*.${ext}"
                            }
                            val list = arrayListOf<String>()
                            if (it.title.isNotEmpty()) {
                                list.add("title=" + it.title)
                            }
                            if (it.pfm.isNotEmpty()) {
                                list.add("artist=" + it.pfm)
                            }
                            if (it.stationName.isNotEmpty()) {
                                list.add("album=" + it.stationName)
                            }
                            // The old entry and its notification are removed before the new
                            // execution starts, so the summary count does not include both.
                            recordingList.remove(executionId)
                            cancelNotification(executionId)
                            recRadio(context, it, it.streamUrl, token, saveDir, name, list, mParams)
                        } else {
                            recordingCallBackFinished(context, executionId, saveDir, fileName, mParams)
                        }
                    } else {
                        // Up to 11 attempts for services without a token. The first is immediate,
                        // attempts 1 and 2 wait 6 s, and attempts 3 to 10 wait 12 s, which makes
                        // 12 + 96 = 108 s at most. The loop stops on the first attempt with a
                        // connection.
                        for (i in 0..10) {
                            Debug.write("recordingCallBackReRecording : " + i)
                            if (i != 0) {
                                try {
                                    if (i <= 2) {
                                        Thread.sleep(6 * 1000)
                                    } else {
                                        Thread.sleep(6 * 1000 * 2)
                                    }
                                } catch (ex: Exception) {
                                }
                            }
                            val canConnect = NetworkConnectionState().canConnection(context)
                            if (!canConnect) {
                                // After the last failed attempt, the recording is finalised with
                                // the segments already saved.
                                if (i >= 10) {
                                    recordingCallBackFinished(context, executionId, saveDir, fileName, mParams)
                                    continue
                                }
                            } else {
                                var name = File(fileName).nameWithoutExtension
                                val ext = File(fileName).extension
                                val n = name.toIntOrNull()
                                if (n != null) {
                                    name = "${n + 1}.${ext}"
                                } else {
                                    name = "$name*.${ext}"
                                }
                                val list = arrayListOf<String>()
                                if (it.title.isNotEmpty()) {
                                    list.add("title=" + it.title)
                                }
                                if (it.pfm.isNotEmpty()) {
                                    list.add("artist=" + it.pfm)
                                }
                                if (it.stationName.isNotEmpty()) {
                                    list.add("album=" + it.stationName)
                                }
                                recordingList.remove(executionId)
                                cancelNotification(executionId)
                                recRadio(
                                    context,
                                    it,
                                    it.streamUrl,
                                    "",
                                    saveDir,
                                    name,
                                    list,
                                    mParams
                                )
                                break
                            }
                        }
                    }
                    // Runs after the restart attempt on this thread, so the JSON reflects the
                    // entry's removal or replacement.
                    writeRecordingItemJson()
                }.start()
            }
        } catch (ex: Exception) {
            Debug.write(ex)
        }
    }

    /**
     * Handles each FFmpeg statistics tick. It ignores cancelled entries, stops recordings past
     * recEndDateTime, and otherwise updates progress, the JSON and the notification.
     */
    fun recordingCallBackRecording(
        context: Context,
        executionId: Int,
        statistics: Statistics?,
        fileName: String,
        mParams: JobParameters
    ) {
        Debug.write("recordingCallBackRecording : " + executionId + " / fileName : " + fileName)
        // Entries marked cancelled by the cancel action receive no further updates.
        recordingList[executionId]?.let { r ->
            if (!r.isCanceled) {
                r.recEndDateTime?.let { Debug.write(it) }
                // Once recEndDateTime has passed, the session is cancelled. A WebSocket execution
                // tracked in the preferences is also marked true, and the method returns.
                if (r.recEndDateTime != null && LocalDateTime.now().isAfter(r.recEndDateTime)) {
                    FFmpegKit.cancel(executionId.toLong())
                    val prefs = context.getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE)
                    if (prefs.contains(executionId.toString())) {
                        prefs.edit { putBoolean(executionId.toString(), true) }
                        return
                    }
                } else {
                    // The programme length comes from ft/to when set, otherwise from
                    // starttime/endtime, all as yyyyMMddHHmmss. A missing side stays "now", which
                    // gives a length near 0. For example, ft 100000 and to 110000 on the same day
                    // give 3,600,000 ms.
                    var startDate = LocalDateTime.now()
                    var endDate = LocalDateTime.now()
                    if (r.ft != "") {
                        startDate =
                            LocalDateTime.parse(r.ft, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    } else if (r.starttime != "") {
                        startDate =
                            LocalDateTime.parse(r.starttime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    }
                    if (r.to != "") {
                        endDate =
                            LocalDateTime.parse(r.to, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    } else if (r.endtime != "") {
                        endDate =
                            LocalDateTime.parse(r.endtime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    }
                    val dateDiff = ChronoUnit.MILLIS.between(startDate, endDate)
                    var title: String = "録音中：" + r.title
                    // A segment name of 2 or more adds "@n" to the title, so later segments are
                    // distinguishable.
                    val i = File(fileName).nameWithoutExtension.toIntOrNull()
                    if (i != null) {
                        if (i >= 2) {
                            title = "録音中@$i：" + r.title
                        }
                    }
                    val isEnd = r.hasEnd
                    if (statistics != null) {
                        // Elapsed milliseconds are shown as HH:MM:SS; for example, 3,723,000 ms
                        // gives 01:02:03. Hours wrap after 24.
                        val time = statistics.time.toLong()
                        val seconds = time / 1000 % 60
                        val minutes = time / 60000 % 60
                        val hours = time / 3600000 % 24
                        val text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                        // progressTime and duration are stored in milliseconds, and the
                        // notification uses the same values as progress and maximum.
                        recordingList[executionId]?.progressTime = statistics.time.toInt()
                        recordingList[executionId]?.duration = dateDiff.toInt()
                        notificationRecording(context, title, text, executionId, dateDiff.toInt(), statistics.time.toInt(), isEnd, true, mParams, false)
                    } else {
                        // Without statistics, a 0/0 notification is shown with the button forced
                        // on, since progress equals the maximum.
                        recordingList[executionId]?.progressTime = 0
                        recordingList[executionId]?.duration = 0
                        notificationRecording(context, title, "", executionId, 0, 0, isEnd, true, mParams, true)
                    }
                    writeRecordingItemJson()
                }
            }
        }
    }

    /**
     * Registers the item under its new execution id with progress 0, saves the JSON and posts the
     * start notification. Through notificationRecording, the summary count is refreshed as well. A
     * re-recording passes the same item object, which is re-keyed under the new id.
     */
    fun recordingCallBackStart(
        context: Context,
        executionId: Int,
        item: RadioRecordingItem,
        mParams: JobParameters
    ) {
        Debug.write("Start executionId : " + executionId)
        item.progressTime = 0
        recordingList[executionId] = item
        writeRecordingItemJson()
        // Called with 100/0, so the button is shown from the start. It is not silent, so the start
        // alerts the user once.
        notificationRecording(context, "録音開始：" + item.title, "", executionId, 100, 0, item.hasEnd, false, mParams, false)
    }
}
