/*
 * Copies the bytes read from the URL into the file at filepath, replacing its contents, and closes
 * both streams.
 */
package jp.minodor.rakuradi2

import java.io.File
import java.io.FileOutputStream
import java.net.URL

class RecRadioJobServiceDownloadJob1(
    private val urlStr: String,
    private val filepath: String,
) {
    fun download() {
        URL(urlStr).openStream().use { input ->
            FileOutputStream(File(filepath)).use { input.copyTo(it) }
        }
    }
}
