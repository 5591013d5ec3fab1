package jp.minodor.rakuradi2

import java.io.File

/** Test files made and read with Debian's ffmpeg and ffprobe. */
object Media {
    fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { out }
        return out
    }

    fun audio(file: File, title: String? = null): File {
        val tags = if (title == null) arrayOf() else arrayOf("-metadata", "title=$title")
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=d=1", "-c:a", "aac", *tags, file.path)
        return file
    }

    fun image(file: File): File {
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=blue:s=32x32", "-frames:v", "1", file.path)
        return file
    }

    /** The file's format tags, lower-case keys. */
    fun tags(file: File): Map<String, String> =
        run("ffprobe", "-v", "error", "-show_entries", "format_tags", "-of", "default=nw=1", file.path).lines()
            .filter { it.startsWith("TAG:") }.associate { it.removePrefix("TAG:").substringBefore("=").lowercase() to it.substringAfter("=") }

    /** Codec type and attached_pic disposition of each stream, e.g. "audio 0", "video 1". */
    fun streams(file: File): List<String> =
        run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:stream_disposition=attached_pic", "-of", "csv=p=0", file.path)
            .lines().filter { it.isNotBlank() }.map { it.replace(",", " ") }

    fun seconds(file: File): Double =
        run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path).trim().toDouble()
}
