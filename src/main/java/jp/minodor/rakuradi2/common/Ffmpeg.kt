/*
 * Builds ffmpeg argument lists and runs them synchronously through FFmpegKit to join audio
 * segments named in a concat list, attach cover art, rewrite metadata tags, and transcode audio or
 * images. The in-place editors share one pattern: rename the target to a "_tmp" sibling, read from
 * that, write back under the original name with -y, then delete the temp on success or rename it
 * back on failure. Each metadata string follows its own -metadata flag, so entries take ffmpeg's
 * key=value form. isRunning looks across every session FFmpegKit has listed, not only ones started
 * here.
 */
package jp.minodor.rakuradi2.common

import com.antonkarpenko.ffmpegkit.FFmpegKit
import com.antonkarpenko.ffmpegkit.FFmpegSession
import com.antonkarpenko.ffmpegkit.ReturnCode
import com.antonkarpenko.ffmpegkit.SessionState

import java.io.File

import jp.minodor.rakuradi2.Debug

class Ffmpeg {
    companion object{
        /**
         * Reports true as soon as any listed session is in RUNNING state; with no sessions it
         * returns false.
         */
        fun isRunning(): Boolean{
            val sessions = FFmpegKit.listSessions()
            for(session in sessions){
                if(session.state == SessionState.RUNNING)return true
            }
            return false
        }
    }

    /**
     * -f concat reads listfile as an ffmpeg concat list, -safe 0 accepts absolute paths in its
     * entries, and -c copy joins without re-encoding, so segments need matching codecs.
     */
    fun concat(audiofile: File, listfile: File, metadata: MutableList<String>) {
        val arrayList = mutableListOf<String>()
        arrayList.add("-f")
        arrayList.add("concat")
        arrayList.add("-safe")
        arrayList.add("0")
        arrayList.add("-i")
        arrayList.add(listfile.absolutePath)
        arrayList.add("-c")
        arrayList.add("copy")
        if(metadata.isNotEmpty()) {
            // For example ["title=A", "artist=B"] adds -metadata title=A -metadata artist=B,
            // placed before -y and the output path.
            for (m in metadata) {
                arrayList.add("-metadata")
                arrayList.add(m);
            }
        }
        arrayList.add("-y")
        arrayList.add(audiofile.absolutePath)

        FFmpegKit.executeWithArguments(arrayList.toTypedArray())
    }

    /**
     * Runs the same concat-and-copy command as concat, with no -metadata options added.
     */
    fun execute(audiofile: File, listfile: File, metadata: MutableList<String>){
        val arrayList = mutableListOf<String>()
        arrayList.add("-f")
        arrayList.add("concat")
        arrayList.add("-safe")
        arrayList.add("0")
        arrayList.add("-i")
        arrayList.add(listfile.absolutePath)
        arrayList.add("-c")
        arrayList.add("copy")
        arrayList.add("-y")
        arrayList.add(audiofile.absolutePath)

        FFmpegKit.executeWithArguments(arrayList.toTypedArray())
    }

    /**
     * Does nothing unless both the audio and image files exist.
     */
    fun addCoverArt(audiofile: File, imagefile: File, metadata: MutableList<String>){

        if(!(audiofile.exists() && imagefile.exists()))return

        // For example show.m4a becomes show_tmp.m4a in the same folder, freeing the original name
        // for ffmpeg's output.
        val tmpfile = File(audiofile.parent, "${audiofile.nameWithoutExtension}_tmp.${audiofile.extension}")
        audiofile.renameTo(tmpfile);

        val arrayList = mutableListOf<String>()
        arrayList.add("-i")
        arrayList.add(tmpfile.absolutePath)
        arrayList.add("-i")
        arrayList.add(imagefile.absolutePath)

        // -map 0:a takes audio from the first input and -map 1:v the image as a video stream;
        // -disposition:1 attached_pic marks output stream 1 as cover art rather than a video
        // track.
        arrayList.add("-map")
        arrayList.add("0:a")
        arrayList.add("-map")
        arrayList.add("1:v")
        arrayList.add("-c")
        arrayList.add("copy")
        arrayList.add("-disposition:1")
        arrayList.add("attached_pic")

        if(metadata.isNotEmpty()){
            for(m in metadata){
                arrayList.add("-metadata")
                arrayList.add(m)
            }
        }

        arrayList.add("-y")
        arrayList.add(audiofile.absolutePath)

        // Logs the whole command line, joined by spaces, before it runs.
        Debug.write(arrayList.joinToString(" "))

        val session = FFmpegKit.executeWithArguments(arrayList.toTypedArray())

        // The temporary copy is removed once the synchronous run succeeds; on failure it takes the
        // original name back.
        if (ReturnCode.isSuccess(session.returnCode)) tmpfile.delete() else tmpfile.renameTo(audiofile)
    }

    /**
     * Same steps as addCoverArt, but the image is a string handed to ffmpeg as-is, so it may be
     * any input ffmpeg can open; only an empty string stops the run.
     */
    fun addCoverArtFromUri(audiofile: File, imagefile: String, metadata: List<String>){

        if(!(audiofile.exists() && imagefile != ""))return

        val tmpfile = File(audiofile.parent, "${audiofile.nameWithoutExtension}_tmp.${audiofile.extension}")
        audiofile.renameTo(tmpfile);

        val arrayList = mutableListOf<String>()
        arrayList.add("-i")
        arrayList.add(tmpfile.absolutePath)
        arrayList.add("-i")
        arrayList.add(imagefile)

        arrayList.add("-map")
        arrayList.add("0:a")
        arrayList.add("-map")
        arrayList.add("1:v")
        arrayList.add("-c")
        arrayList.add("copy")
        arrayList.add("-disposition:1")
        arrayList.add("attached_pic")

        if(metadata.isNotEmpty()){
            for(m in metadata){
                arrayList.add("-metadata")
                arrayList.add(m)
            }
        }

        arrayList.add("-y")
        arrayList.add(audiofile.absolutePath)

        Debug.write(arrayList.joinToString(" "))

        val session = FFmpegKit.executeWithArguments(arrayList.toTypedArray())

        if (ReturnCode.isSuccess(session.returnCode)) tmpfile.delete() else tmpfile.renameTo(audiofile)
    }

    /**
     * Rewrites the file with stream copy plus the given -metadata pairs; with an empty list the
     * result is a plain copy of the streams.
     */
    fun addmetadata(audiofile: File, metadata: List<String>){
        if(!audiofile.exists())return

        val tmpfile = File(audiofile.parent, "${audiofile.nameWithoutExtension}_tmp.${audiofile.extension}")
        audiofile.renameTo(tmpfile);

        val arrayList = mutableListOf<String>()
        arrayList.add("-i")
        arrayList.add(tmpfile.absolutePath)

        arrayList.add("-c")
        arrayList.add("copy")

        if(metadata.isNotEmpty()){
            for(m in metadata){
                arrayList.add("-metadata")
                arrayList.add(m)
            }
        }

        arrayList.add("-y")
        arrayList.add(audiofile.absolutePath)

        Debug.write(arrayList.joinToString(" "))

        val session = FFmpegKit.executeWithArguments(arrayList.toTypedArray())

        if (ReturnCode.isSuccess(session.returnCode)) tmpfile.delete() else tmpfile.renameTo(audiofile)
    }

    /**
     * Builds the same command as addmetadata, going through the same temp rename and restore.
     */
    fun editMetadata(audiofile: File, metadata: List<String>){
        if(!audiofile.exists())return

        val tmpfile = File(audiofile.parent, "${audiofile.nameWithoutExtension}_tmp.${audiofile.extension}")
        audiofile.renameTo(tmpfile);

        val arrayList = mutableListOf<String>()
        arrayList.add("-i")
        arrayList.add(tmpfile.absolutePath)

        arrayList.add("-c")
        arrayList.add("copy")

        if(metadata.isNotEmpty()){
            for(m in metadata){
                arrayList.add("-metadata")
                arrayList.add(m)
            }
        }

        arrayList.add("-y")
        arrayList.add(audiofile.absolutePath)

        Debug.write(arrayList.joinToString(" "))

        val session = FFmpegKit.executeWithArguments(arrayList.toTypedArray())

        if (ReturnCode.isSuccess(session.returnCode)) tmpfile.delete() else tmpfile.renameTo(audiofile)
    }

    /**
     * -c:a re-encodes only the audio streams with the given codec; the container follows the
     * output path's extension and -y overwrites it.
     */
    fun convert(input: String, output: String, codec: String){

        val cmd = mutableListOf<String>()
        cmd.add("-i")
        cmd.add(input)

        cmd.add("-c:a")
        cmd.add(codec)

        cmd.add("-y")
        cmd.add(output)

        FFmpegKit.executeWithArguments(cmd.toTypedArray())
    }

    /**
     * No codec is given, so ffmpeg picks the encoder and format from the output path's extension,
     * for example a PNG input written to a .jpg path.
     */
    fun imageConvert(input: String, output: String){
        val cmd = mutableListOf<String>()
        cmd.add("-i")
        cmd.add(input)

        cmd.add("-y")
        cmd.add(output)

        Debug.write(cmd)

        FFmpegKit.executeWithArguments(cmd.toTypedArray())
    }
}
