/*
 * Streams the body of a URL into a local file, overwriting it.
 */
package jp.minodor.rakuradi2

import java.io.File
import java.io.FileOutputStream
import java.net.URL

fun downloadJob(url: String, filepath: String){
    URL(url).openStream().use { input -> FileOutputStream(File(filepath)).use { input.copyTo(it) } }
}
