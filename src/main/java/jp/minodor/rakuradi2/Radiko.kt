package jp.minodor.rakuradi2

import android.content.Context
import android.content.res.AssetManager
import android.util.Base64
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import java.io.StringReader
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * radiko's smartphone-app protocol: auth1 and auth2 give a token, the station's stream list
 * gives the live playlist, and the time-free playlist is built from its times.
 */
class Radiko {
    @Volatile
    private var stopRegetToken = false

    /** After true, getToken gives "" so that a cancelled recording is not continued. */
    fun setStopRegetToken(stop: Boolean) {
        stopRegetToken = stop
    }

    /**
     * auth1 gives a token and where the partial key lies in the key file; auth2 accepts the token
     * with that key and the area's location. Returns the token, or "" on any failure.
     */
    fun getToken(context: Context, areaId: String, assets: AssetManager): String {
        if (stopRegetToken) return ""
        try {
            val (_, response1, result1) = AUTH1_URL.httpGet().header(appHeaders()).response()
            if (result1 is Result.Failure) {
                Debug.write(result1.error.toString())
                return ""
            }
            val token = response1.header("X-Radiko-AuthToken").firstOrNull() ?: return ""
            val offset = response1.header("X-Radiko-KeyOffset").first().toInt()
            val length = response1.header("X-Radiko-KeyLength").first().toInt()
            val key = assets.open(KEY_FILE).use { it.readBytes() }
            val partialKey = Base64.encodeToString(key.copyOfRange(offset, offset + length), Base64.NO_WRAP)
            val headers = appHeaders() + mapOf(
                "X-Radiko-AuthToken" to token,
                "X-Radiko-PartialKey" to partialKey,
                "X-Radiko-Location" to chgCode2GpsLoc(areaId),
                "X-Radiko-Connection" to "wifi"
            )
            val result2 = AUTH2_URL.httpGet().header(headers).responseString().third
            if (result2 is Result.Failure) {
                Debug.write(result2.error.toString())
                return ""
            }
            return token
        } catch (e: Exception) {
            Debug.write(e)
            return ""
        }
    }

    /**
     * A token and the live playlist URL of the station: the station's stream list names the
     * playlist (timefree="0"), to which the session's query is added.
     */
    fun getHlsUrlV3(context: Context, stationId: String, areaId: String, assets: AssetManager): Map<String, String> {
        val hlsInfo = hashMapOf("token" to getToken(context, areaId, assets), "streamUrl" to "")
        try {
            val result = "https://radiko.jp/v3/station/stream/$APP/$stationId.xml".httpGet().responseString().third
            if (result is Result.Success) {
                val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(result.value)))
                val urls = document.getElementsByTagName("url")
                for (i in 0 until urls.length) {
                    val url = urls.item(i) as Element
                    if (url.getAttribute("timefree") == "0") {
                        val playlist = url.getElementsByTagName("playlist_create_url").item(0).textContent.trim()
                        hlsInfo["streamUrl"] = "$playlist?station_id=$stationId&l=15&lsid=${lsid()}&type=b"
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Debug.write(e)
        }
        return hlsInfo
    }

    fun buildTimeFreePlaylistApiUrlV2(stationId: String, ft: String, to: String): String =
        "https://tf-f-rpaa-radiko.smartstream.ne.jp/tf/playlist.m3u8?station_id=$stationId&start_at=$ft&ft=$ft&end_at=$to&to=$to&l=15&lsid=${lsid()}&type=b"

    private fun lsid(): String = UUID.randomUUID().toString().replace("-", "")

    private fun appHeaders(): Map<String, String> = mapOf(
        "X-Radiko-App" to APP,
        "X-Radiko-App-Version" to APP_VERSION,
        "X-Radiko-User" to "dummy_user",
        "X-Radiko-Device" to "android"
    )

    companion object {
        private const val APP = "aSmartPhone7a"
        private const val APP_VERSION = "7.5.0"
        private const val AUTH1_URL = "https://radiko.jp/v2/api/auth1"
        private const val AUTH2_URL = "https://radiko.jp/v2/api/auth2"
        /** The key file in assets whose partial key auth2 asks for. */
        private const val KEY_FILE = "radiko_key.bin"
    }
}
