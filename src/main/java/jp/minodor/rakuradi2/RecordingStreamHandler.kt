/*
 * Streams the contents of two internal files to Flutter once a second. onListen keeps the sink and
 * posts the loop to the main thread; sendRecordingItem wraps non-empty file text under js and fs
 * keys, sends it and reschedules itself; onCancel clears the sink and removes the pending run.
 */
package jp.minodor.rakuradi2

import android.os.Handler
import android.os.Looper
import io.flutter.Log
import io.flutter.plugin.common.EventChannel
import java.io.File

class RecordingStreamHandler(private val activity: MainActivity) : EventChannel.StreamHandler {

    private var eventSink: EventChannel.EventSink? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * One shared Runnable instance, so removeCallbacks in onCancel can find the pending post.
     */
    private val runnable = Runnable {
        sendRecordingItem()
    }

    override fun onCancel(arguments: Any?) {
        Log.w("Android", "EventChannel onCancel called")
        eventSink = null
        handler.removeCallbacks(runnable)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
        Debug.write("EventChannel onListen called")
        handler.post(runnable)
    }

    // 録音情報を読み込んでFlutterへ送り、1秒後に再実行する
    fun sendRecordingItem() {
        val internalStorageJsFile = File(activity.applicationContext.filesDir, "recordingItem")
        val internalStorageFsFile = File(activity.applicationContext.filesDir, "fsRecordingItem")

        var contentText: String? = ""
        if (internalStorageJsFile.exists() && internalStorageFsFile.exists()) {
            val readJsText = internalStorageJsFile.bufferedReader().use { it.readText() }
            val readFsText = internalStorageFsFile.bufferedReader().use { it.readText() }
            // File text goes in unescaped, so each file must already hold JSON; e.g. js {"a":1}
            // with empty fs gives {"js":{"a":1}}.
            contentText = if (readJsText != "" && readFsText != "") {
                "{\"js\":$readJsText, \"fs\":$readFsText}"
            } else if (readJsText != "") {
                "{\"js\":$readJsText}"
            } else if (readFsText != "") {
                "{\"fs\":$readFsText}"
            } else {
                ""
            }
        } else {
            // Here at most one file exists, so these two blocks never both assign.
            if (internalStorageJsFile.exists()) {
                internalStorageJsFile.bufferedReader().use { it.readText() }.let {
                    if (it != "")
                        contentText = "{\"js\":$it}"
                }
            }
            if (internalStorageFsFile.exists()) {
                internalStorageFsFile.bufferedReader().use { it.readText() }.let {
                    if (it != "") {
                        contentText = "{\"fs\":$it}"
                    }
                }
            }
        }
        eventSink?.success(contentText)
        // Reschedules even when nothing was sent; only onCancel stops the loop.
        handler.postDelayed(runnable, 1000)
    }
}
