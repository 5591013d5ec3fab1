/*
 * Records radio streams to files in two ways, both reporting through RecordingCallback. The HLS
 * path builds an ffmpeg argument list, joins it into one string and runs it asynchronously with
 * FFmpegKit, mapping the session's return code to finished, cancel or failure. The WebSocket path
 * takes a station's location and token, appends each binary frame to a file, and converts the file
 * to .m4a when the socket disconnects. A WebSocket recording is stopped through a
 * SharedPreferences entry keyed by its execution id, which the recorder checks every tenth frame.
 * Those ids come from nextID, whose counter and previous-time fields are shared state guarded by
 * @Synchronized.
 */
package jp.minodor.rakuradi2.common

import android.content.Context

import androidx.core.content.edit

import com.antonkarpenko.ffmpegkit.FFmpegKit
import com.antonkarpenko.ffmpegkit.FFmpegKitConfig
import com.antonkarpenko.ffmpegkit.ReturnCode
import com.antonkarpenko.ffmpegkit.Statistics
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame

import java.io.File
import java.io.IOException

import jp.minodor.rakuradi2.Debug

/**
 * ラジオを録音する
 */
class RecRadio {

    /** 録音コールバック */
    interface RecordingCallback {
        /**
         * 録音セッション生成通知
         *
         * @param executionId 実行ID
         */
        fun start(executionId: Int)

        /**
         * 録音進捗通知
         *
         * @param executionId 実行ID
         * @param statistics ステータス
         * @param fileName ファイル名
         */
        fun recording(executionId: Int, statistics: Statistics?, fileName: String)

        /**
         * 異常終了通知
         *
         * @param executionId 実行ID
         * @param e 例外
         * @param saveDir 保存ディレクトリ
         * @param fileName ファイル名
         */
        fun failure(executionId: Int, e: Exception, saveDir: String, fileName: String)

        /**
         * 正常終了通知
         *
         * @param executionId 実行ID
         * @param saveDir 保存ディレクトリ
         * @param fileName ファイル名
         */
        fun finished(executionId: Int, saveDir: String, fileName: String)

        /**
         * キャンセル成功通知
         *
         * @param executionId 実行ID
         * @param saveDir 保存ディレクトリ
         * @param fileName ファイル名
         */
        fun cancel(executionId: Int, saveDir: String, fileName: String)

        /**
         * コンバート通知
         *
         * @param executionId 実行ID
         */
        fun converting(executionId: Int)
    }

    /** 時刻系 */
    private var counter = 0L
    /**
     * Because the field starts at the construction time, a first nextID call in that same
     * millisecond takes the counter branch and gets counter 1 rather than 0.
     */
    private var previousTimeMillis = System.currentTimeMillis()   // 初期値を現在時刻にする

    /**
     * 半角記号を全角記号に変換する
     *
     * @param kigou 半角記号
     */
    private fun convertIntoFullFromHalfKigou(kigou: String): String {
        // Each replace scans the whole string in turn, and no full-width result is a later search
        // target, so order does not change the output: "A&B (1)" becomes "A＆B （1）" and a backslash
        // becomes "￥".
        return kigou.replace("!", "！")
            .replace("#", "＃")
            .replace("$", "＄")
            .replace("%", "％")
            .replace("&", "＆")
            .replace("(", "（")
            .replace(")", "）")
            .replace("ｰ", "ー")
            .replace("-", "－")
            .replace("=", "＝")
            .replace("^", "＾")
            .replace("~", "～")
            .replace("|", "｜")
            .replace("@", "＠")
            .replace("`", "‘")
            .replace("\"", "”")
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
            .replace("｡", "。")
            .replace(".", "．")
            .replace(">", "＞")
            .replace("･", "・")
            .replace("/", "／")
            .replace("\\", "￥")
            .replace("?", "？")
            .replace("_", "＿")
    }

    /**
     * ffmpegのコマンドを実行する
     *
     * @param cmd ffmpegのコマンド文字列
     */
    fun exeFfmpeg(cmd: String) {

        Debug.write("exeFfmpeg")
        Debug.write("cmd : $cmd")

        // Runs the command without a caller callback: the completion lambda only writes the return
        // code, logs and session id to Debug, and the log and statistics lambdas ignore their
        // input.
        FFmpegKit.executeAsync(
            cmd,
            { session ->

                val sessionId = session.sessionId
                val returnCode = session.returnCode

                Debug.write(returnCode.toString())

                val logs = session.logs
                Debug.write(logs.toString())

                // The three branches differ only in the extra marker written after the session id.
                if (ReturnCode.isSuccess(returnCode)) {
                    Debug.write(sessionId)

                } else if (ReturnCode.isCancel(returnCode)) {
                    Debug.write(sessionId)
                    Debug.write("isCancel")
                } else {
                    Debug.write(sessionId)
                    Debug.write("else")
                }
            },
            { log -> },
            { statistics -> }
        )
    }

    /**
     * セクションIDを生成する
     */
    @Synchronized
    fun nextID(): Int {

        val currentTimeMillis = System.currentTimeMillis()
        // Calls in the same millisecond get counter 1, 2, 3 and so on, so ids from one millisecond
        // stay distinct up to 0xFFFFF calls.
        if (currentTimeMillis == previousTimeMillis) {
            // 同じミリ秒内の場合、カウンタを増やす
            counter++
            if (counter > 0xFFFFF) {
                // Wrapping past 0xFFFFF (1,048,575) keeps the counter within the 20 low bits it is
                // ORed into.
                counter = 0L
            }
        } else {
            // A new millisecond restarts the counter, so the first id of each millisecond has
            // counter 0.
            counter = 0L
        }

        previousTimeMillis = currentTimeMillis
        // `and` and `shl` are infix calls evaluated left to right: the time is masked to 43 bits,
        // then shifted left by 20. For example, a time whose low 12 bits are 0x001 with counter 3
        // gives low 32 bits 0x00100003.
        val id = (currentTimeMillis and 0x7FFFFFFFFFFL shl 20) or counter  // 43bit + 20bit Long値
        // toInt keeps only the low 32 bits, so the result depends only on the time modulo 4096 ms
        // and the counter; 0x00100003 becomes 1048579.
        val id32bit = id.toInt()

        // When the time's bit 11 lands in bit 31 the Int is negative, and abs negates it to give a
        // positive id.
        return Math.abs(id32bit)

    }

    /**
     * M3U8プレイリスト形式のURLを録音する
     *
     * @param url 録音先URL
     * @param token 認証トークン
     * @param saveDir 保存先ディレクトリ
     * @param fileName 保存ファイル名
     * @param metadata メタデータ
     * @param item レコーディングアイテム
     * @param callback 結果通知コールバック関数
     */
    fun recHls(url: String, token: String, saveDir: String, fileName: String, metadata: List<String>, item: RadioRecordingItem, callback: RecordingCallback) {

        // The directory is created first because ffmpeg writes its output to saveDir/fileName; the
        // result of mkdirs is not checked.
        val file = File(saveDir)
        if (!file.exists()) {
            file.mkdirs()
        }

        val fileFullPath = "$saveDir/$fileName"

        // The list is later joined with single spaces into one command string, which is why the
        // URL, header values and output path are wrapped in literal double quotes: each quoted
        // value must stay one argument when FFmpegKit splits the string.
        val cmds = ArrayList<String>()

        // tokenがある場合のみ認証ヘッダーを付ける
        if (token.isNotEmpty()) {
            // The header options are added before -i because ffmpeg applies input options to the
            // input that follows them.
            cmds.add("-headers");
            cmds.add("\"Origin: https://radiko.jp\"");
            cmds.add("-headers");
            cmds.add("\"Accept-Language: ja,en-US;q=0.8,en;q=0.6\"");
            cmds.add("-headers");
            cmds.add("\"Referer: https://radiko.jp/\"");
            cmds.add("-headers");
            cmds.add("\"Connection: keep-alive\"");
            cmds.add("-headers")
            cmds.add("\"X-Radiko-AreaId: " + item.areaId + "\"")
            cmds.add("-headers")
            cmds.add("\"X-Radiko-AuthToken: " + token + "\"");

            // This check sits inside the token branch, so it applies only when a token is present.
            // "-http_seekable 0" and "-f hls" are each one list entry, but joining with spaces
            // turns each into two arguments.
            if (url.contains("tf-f-rpaa-radiko.smartstream.ne.jp/tf/playlist.m3u8")) {
                // タイムフリーのときの変則対処
                cmds.add("-http_seekable 0");
                cmds.add("-f hls");
            }
        }

        cmds.add("-i");
        cmds.add("\"$url\"");

        // For radiko and radiru the audio is copied without re-encoding, aac_adtstoasc converts
        // ADTS AAC for an MP4-style container, and faststart moves the index to the front. The ag
        // and default cases drop video but leave the audio codec to ffmpeg's default.
        when (item.service) {
            "radiko" -> {
                cmds.add("-vn")
                cmds.add("-acodec");
                cmds.add("copy");
                cmds.add("-bsf");
                cmds.add("aac_adtstoasc");
                cmds.add("-movflags")
                cmds.add("faststart")
            }

            "radiru" -> {

                cmds.add("-vn")
                cmds.add("-acodec");
                cmds.add("copy");
                cmds.add("-bsf");
                cmds.add("aac_adtstoasc");
                cmds.add("-movflags");
                cmds.add("faststart");
             }

            "ag" -> {
                cmds.add("-vn")
                cmds.add("-movflags")
                cmds.add("faststart")
            }

            "radiruOnDemand" -> {
                // clear discards the header options and the quoted input added above, so this
                // service never sends the radiko headers; its url is added without the surrounding
                // quotes.
                cmds.clear()
                cmds.add("-http_seekable");
                cmds.add("0");
                cmds.add("-i");
                cmds.add(url);
                cmds.add("-vn")
                cmds.add("-acodec")
                cmds.add("copy")
                cmds.add("-bsf")
                cmds.add("aac_adtstoasc")
                cmds.add("-movflags")
                cmds.add("faststart")
            }

            else -> {
                cmds.add("-vn");
                cmds.add("-movflags");
                cmds.add("faststart");
            }
        }

        // メタデータの挿入
        if (metadata.isNotEmpty()) {
            // Each entry becomes a -metadata option followed by its value.
            for (meta in metadata) {
                cmds.add("-metadata")
                // key=value の形式なら値の記号を全角に変換する
                val keyValue = meta.split("=")
                // Only exactly one "=" qualifies: "artist=X&Y" becomes artist="X＆Y", while
                // "title=A=B" splits into three parts and, like an entry with no "=", is added
                // unchanged, unquoted and unconverted.
                if (keyValue.size == 2) {
                    val key = keyValue[0]
                    val conValue = convertIntoFullFromHalfKigou(keyValue[1])
                    // Quoting keeps a value with spaces as one argument, and since a half-width
                    // double quote was already turned into "”", the value cannot end the quotes
                    // early.
                    cmds.add("$key=\"${conValue}\"")
                } else {
                    cmds.add(meta)
                }
            }
        }

        // 上書き
        cmds.add("-y");
        // The output path comes last, after -y, because ffmpeg treats the final bare argument as
        // the output file.
        cmds.add("\"$fileFullPath\"")

        // 認証トークンはログに出さない
        val logCmd = cmds.joinToString(" ")
        // Only the logged copy hides the token; the command actually run still contains it. The
        // log callback registered next on FFmpegKitConfig applies to every session in the
        // process; statistics go to this session's own callback and fileName.
        Debug.write(if (token.isNotEmpty()) logCmd.replace(token, "****") else logCmd)

        // ログ
        FFmpegKitConfig.enableLogCallback { log -> android.util.Log.d("Rakuradi2::Log", log.toString()) }

        // レコーディング
        val recordingSession = FFmpegKit.executeAsync(
            cmds.joinToString(" "),
            { session ->
                val executionId = session.sessionId
                // The session id is a Long narrowed to Int for the callback. A cancelled session
                // reports cancel, and any other non-success code reports failure with an Exception
                // that has no message.
                val returnCode = session.returnCode

                if (ReturnCode.isSuccess(returnCode)) {
                    callback.finished(executionId.toInt(), saveDir, fileName)
                } else if (ReturnCode.isCancel(returnCode)) {
                    callback.cancel(executionId.toInt(), saveDir, fileName)
                } else {
                    callback.failure(
                        executionId.toInt(),
                        Exception(),
                        saveDir,
                        fileName
                    )
                }

            },
            { log -> },
            // ステータス
            { statistics ->
                callback.recording(statistics.sessionId.toInt(), statistics, fileName)
            },
        )

        // start is called on the caller's thread after executeAsync returns, while completion and
        // statistics callbacks come from FFmpegKit's own threads, so their order relative to start
        // is not fixed by this code.
        if (recordingSession != null) {
            if (recordingSession.sessionId > 0) {
                callback.start(recordingSession.sessionId.toInt())
            }
        }
    }

    /**
     * websocket通信をする
     *
     * @param context コンテキスト
     * @param url 録音先URL
     * @param token 認証トークン
     * @param saveDir 保存先ディレクトリ
     * @param fileName 保存ファイル名
     * @param metadata メタデータ
     * @param item レコーディングアイテム
     * @param callback 結果通知コールバック関数
     */
    fun recWebSocket(context: Context, url: String, token: String,  saveDir: String, fileName: String, metadata: List<String>, item: RadioRecordingItem, callback: RecordingCallback) {

        // This id, not an ffmpeg session id, names every callback for this recording and is the
        // key of its cancel entry in SharedPreferences.
        val executionId = nextID()

        // ディレクトリの作成
        val folder: File
        // Any exception while checking or creating the directory is reported as failure, and
        // nothing is connected.
        try {
            folder = File(saveDir)
            if (!folder.exists()) {
                folder.mkdirs()
            }

        } catch (e: Exception) {
            Debug.write(e)
            callback.failure(executionId, e, saveDir, fileName)
            return
        }

        // Exceptions from fetching station information, creating the socket or connecting are
        // caught at the end of this method and reported as failure.
        try {
            // WebSocketの接続情報を得る
            val param = Jcba().getApiInfo(item.stationId)
            // A missing location or token is reported as failure, before any connection.
            if (param["location"].isNullOrEmpty() || param["token"].isNullOrEmpty()) {
                callback.failure(executionId, Exception("no stream location or token for station " + item.stationId), saveDir, fileName)
                return
            }

            // キャンセルの待避場所
            val wsIsCanceledPref = context.getSharedPreferences("IsWsRecCanceled", Context.MODE_PRIVATE)

            // WebSocket接続、アクション登録
            val fileFullPath = "${saveDir}/${fileName}"
            // Counts binary frames since the last progress report; it lives in this method's scope
            // and is shared with the listener below.
            var cnt = 0
            // The connection times out after 5000 ms; the socket requests a subprotocol and the
            // permessage-deflate extension, and connect() blocks until the handshake finishes or
            // fails.
            WebSocketFactory().setConnectionTimeout(5000)
                .createSocket(param["location"]!!)
                .addProtocol("listener.fmplapla.com")
                .addListener(object : WebSocketAdapter() {
                    @Throws(IOException::class)
                    override fun onBinaryMessage(ws: WebSocket?, binary: ByteArray?) {
                        // appendBytes opens, appends to and closes the file for every frame,
                        // creating it on the first frame and adding to any content already in it.
                        if (binary != null) {
                            // nullではない場合
                            val f = File(fileFullPath)
                            f.appendBytes(binary)

                            // Progress and the cancel flag are checked only every tenth frame, and
                            // cnt then resets to 0.
                            cnt++

                            if (cnt >= 10) {
                                // 一定の数値で進捗を通知する
                                callback.recording(executionId, null, fileName)
                                // キャンセル要求があれば切断する
                                if (wsIsCanceledPref.getBoolean(executionId.toString(), false)) {
                                    // Disconnecting leads to onDisconnected, which converts the
                                    // file and reports cancel; the flag is true only when other
                                    // code has written true under this execution id.
                                    ws?.disconnect()
                                }
                                cnt = 0
                            }

                        }
                    }

                    // A failed connection removes any cancel entry for this id and then reports
                    // failure with the library's exception.
                    override fun onConnectError(websocket: WebSocket?, exception: WebSocketException?) {
                        Debug.write("onConnectError")
                        if (exception != null) {
                            try {
                                if (wsIsCanceledPref.contains(executionId.toString())) {
                                    // Thread.interrupted clears the current thread's interrupt
                                    // status; its return value is ignored.
                                    Thread.interrupted()
                                    // キャンセル情報削除
                                    wsIsCanceledPref.edit {
                                        remove(executionId.toString())
                                    }
                                }
                            } catch (e: InterruptedException) {
                                Debug.write(e)
                                Thread.interrupted()
                            } catch (e: Exception) {
                                Debug.write(e.toString())
                            }
                            callback.failure(executionId, exception, saveDir, fileName)
                        }
                    }

                    // Writing false under the id creates the entry that the frame handler reads
                    // and that later handlers remove; start is then reported and the station token
                    // is sent as a text message.
                    override fun onConnected(ws: WebSocket, headers: Map<String, List<String>>) {
                        Debug.write("Connected")

                        // WebSocketのキャンセルの待避場所をクリアする
                        wsIsCanceledPref.edit {
                            putBoolean(executionId.toString(), false)
                        }

                        // WebSocket上でレコーディングを開始したことを通知する
                        callback.start(executionId)

                        // トークン送信
                        ws.sendText(param["token"]!!)

                    }

                    // Runs on every disconnect, whether from a cancel request, a server close or
                    // an error, and always ends by reporting cancel rather than finished.
                    override fun onDisconnected(ws: WebSocket?, serverCloseFrame: WebSocketFrame?, clientCloseFrame: WebSocketFrame?, closedByServer: Boolean) {

                        // WebSocketの切断でこの関数が呼ばれる
                        // 保存ディレクトリ内のファイルをM4Aに変換する
                        Debug.write("onDisconnected")

                        val ffmpeg = Ffmpeg()

                        // The recorded file, unless it already is an .m4a, is converted to an .m4a
                        // in saveDir. Its source is then deleted. Other files in saveDir are left
                        // alone. This runs synchronously on the disconnect callback.
                        File(fileFullPath).let { file ->
                            if (file.isFile() && file.extension != "m4a") {
                                // With saveDir "/x" and fileName "show.aac" the output is
                                // "/x/show.m4a"; a fileName already ending in .m4a skips
                                // conversion and deletion.
                                val out = "${folder.absolutePath}/${file.nameWithoutExtension}.m4a"

                                // converting is reported before the conversion, which runs on this
                                // callback's thread, so cancel follows only after it ends.
                                callback.converting(executionId)

                                // .m4a へ変換
                                ffmpeg.convert(file.absolutePath, out, "aac")

                                // 変換元ファイルのはずのファイルを削除する。
                                file.delete()
                            }
                        }

                        // The cancel entry for this id is removed so that entries do not pile up
                        // in the preferences file after the recording ends.
                        try {
                            if (wsIsCanceledPref.contains(executionId.toString())) {
                                Thread.interrupted()
                                // キャンセル情報削除
                                wsIsCanceledPref.edit {
                                    remove(executionId.toString())
                                }
                            }
                        } catch (e: InterruptedException) {
                            Debug.write(e)
                            Debug.write(e.stackTraceToString())
                            Thread.interrupted()
                        } catch (e: Exception) {
                            Debug.write(e.toString())
                            Debug.write(e.stackTraceToString())
                        }

                        // 終了を通知
                        callback.cancel(executionId, saveDir, fileName)

                    }

                    // Mirrors onConnectError: any cancel entry is removed, then the library's
                    // error is reported as failure.
                    override fun onUnexpectedError(websocket: WebSocket?, cause: WebSocketException?) {
                        if (cause != null) {

                            Debug.write("onUnexpectedError")
                            try {

                                if (wsIsCanceledPref.contains(executionId.toString())) {
                                    Thread.interrupted()
                                    // キャンセル情報削除
                                    wsIsCanceledPref.edit {
                                        remove(executionId.toString())
                                    }
                                }
                            } catch (e: InterruptedException) {
                                Debug.write(e)
                                Thread.interrupted()
                            } catch (e: Exception) {
                                Debug.write(e.toString())
                            }
                            callback.failure(executionId, cause, saveDir, fileName)
                        }
                    }

                }
            )
                .addExtension("permessage-deflate")
                .connect()

        } catch (e: Exception) {
            // Covers exceptions from the station lookup, socket creation and the blocking connect.
            Debug.write(e)
            callback.failure(executionId, e, saveDir, fileName)
        }
    }

}
