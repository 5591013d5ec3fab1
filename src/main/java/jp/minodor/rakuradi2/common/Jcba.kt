/*
 * Asks a streaming API for a station's stream location and token over HTTP GET with an Origin
 * header, and returns them in a map keyed "location" and "token". The map stays empty when the
 * request fails, the reply's code isn't 200, or either field is empty.
 */
package jp.minodor.rakuradi2.common

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result

import jp.minodor.rakuradi2.Debug

class Jcba {

    /**
     * Maps the JSON reply's code, location and token fields by name.
     */
    class JcbaInfo(
        @JsonProperty("code") val code: Int,
        @JsonProperty("location") val location: String,
        @JsonProperty("token") val token: String,
    )

    fun getApiInfo(station: String): HashMap<String, String> {
        val hashmap = hashMapOf<String, String>()
        val url = "https://api.radimo.smen.biz/api/v1/select_stream?station=${station}&channel=0&quality=high&burst=5"
        val headers = hashMapOf<String, String>(
            "Origin" to "https://www.jcbasimul.com"
        )

        /**
         * responseString without a handler blocks the calling thread; third picks the Result out
         * of Fuel's request, response and result triple.
         */
        val httpResult = url.httpGet().header(headers).responseString().third
        when(httpResult){
            is Result.Failure -> {
                val httpError = httpResult.error
                // Failures are only logged, so the caller receives the empty map.
                Debug.write(httpError.toString())
            }
            is Result.Success -> {
                val httpResultValue = httpResult.value
                val mapper = jacksonObjectMapper()
                val jcbaInfo = mapper.readValue<JcbaInfo>(httpResultValue)
                // Both fields must be non-empty; code 200 with an empty token still yields an
                // empty map.
                if(jcbaInfo.code == 200 && jcbaInfo.location.isNotEmpty() && jcbaInfo.token.isNotEmpty()){
                    hashmap["location"] = jcbaInfo.location
                    hashmap["token"] = jcbaInfo.token
                }
            }
        }

        return hashmap
    }
}
