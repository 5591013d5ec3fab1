/*
 * Holds one radio recording entry as a mutable bean that Jackson maps to and from JSON. Most
 * properties bind one JSON key on field, getter and setter, so the Kotlin name can differ from the
 * key. Keys that match no property go into a side map when read and are written back out, so a
 * read-then-write keeps them.
 */
package jp.minodor.rakuradi2.common

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import java.time.LocalDateTime

/**
 * Null-valued properties are left out when writing, but empty strings, false and zero are still
 * written. The order list fixes where the known keys appear, and side-map entries come after them.
 * Because an any-setter is present, unknown keys go to it instead of being dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(
    "id",
    "title",
    "streamUrl",
    "image",
    "pfm",
    "starttime",
    "endtime",

    "onAirTime",
    "isTimeFree",

    "token",
    "pid",
    "ft",
    "to",
    "stationId",
    "stationName",
    "service",

    "areaId",
    "requestCode",
    "fileName",
    "hasEnd",
    "recEndDateTime",
    "isCanceled",
    "duration",
    "progressTime",
    "filePath",
    "doDlAPlay",
    "completed",
    "mediaStoreID",
    "isForegroundService"
)
/**
 * The implicit no-argument constructor and var properties let Jackson create an empty instance and
 * fill it key by key, so absent keys keep the defaults below.
 */
class RadioRecordingItem {
    @JsonProperty("completed")
    @get:JsonProperty("completed")
    @set:JsonProperty("completed")
    var completed = false

    /**
     * The Kotlin name doDlaPlay differs in case from the JSON key doDlAPlay, and the annotations
     * keep the key as written.
     */
    @JsonProperty("doDlAPlay")
    @get:JsonProperty("doDlAPlay")
    @set:JsonProperty("doDlAPlay")
    var doDlaPlay = false

    @JsonProperty("duration")
    @get:JsonProperty("duration")
    @set:JsonProperty("duration")
    var duration = 0

    @JsonProperty("endtime")
    @get:JsonProperty("endtime")
    @set:JsonProperty("endtime")
    var endtime: String? = null

    @JsonProperty("hasEnd")
    @get:JsonProperty("hasEnd")
    @set:JsonProperty("hasEnd")
    var hasEnd = false

    /**
     * Typed Any, so the JSON value is stored as Jackson's default mapping of it. For example, a
     * JSON number 5 becomes an Int and an object becomes a Map.
     */
    @JsonProperty("id")
    @get:JsonProperty("id")
    @set:JsonProperty("id")
    var id: Any? = null

    // The setter is bound to a different JSON name than the field and getter.
    @JsonProperty("isCanceled")
    @get:JsonProperty("isCanceled")
    @set:JsonProperty("isCancelede")
    var isCanceled = false

    @JsonProperty("isForegroundService")
    @get:JsonProperty("isForegroundService")
    @set:JsonProperty("isForegroundService")
    var isForegroundService = false

    @JsonProperty("isTimeFree")
    @get:JsonProperty("isTimeFree")
    @set:JsonProperty("isTimeFree")
    var isTimeFree = false

    @JsonProperty("onAirTime")
    @get:JsonProperty("onAirTime")
    @set:JsonProperty("onAirTime")
    var onAirTime: String? = null

    @JsonProperty("progressTime")
    @get:JsonProperty("progressTime")
    @set:JsonProperty("progressTime")
    var progressTime: Int = 0

    /**
     * Jackson reads and writes this LocalDateTime only if its java.time module is registered on
     * the mapper in use.
     */
    @JsonProperty("recEndDateTime")
    @get:JsonProperty("recEndDateTime")
    @set:JsonProperty("recEndDateTime")
    var recEndDateTime: LocalDateTime? = null

    @JsonProperty("requestCode")
    @get:JsonProperty("requestCode")
    @set:JsonProperty("requestCode")
    var requestCode: Int = 0

    @JsonProperty("starttime")
    @get:JsonProperty("starttime")
    @set:JsonProperty("starttime")
    var starttime: String? = null

    /**
     * String fields default to empty, so a missing key reads back as "" rather than null and is
     * still written.
     */
    @JsonProperty("title")
    @get:JsonProperty("title")
    @set:JsonProperty("title")
    var title = ""

    @JsonProperty("streamUrl")
    @get:JsonProperty("streamUrl")
    @set:JsonProperty("streamUrl")
    var streamUrl = ""

    @JsonProperty("image")
    @get:JsonProperty("image")
    @set:JsonProperty("image")
    var image = ""

    @JsonProperty("pfm")
    @get:JsonProperty("pfm")
    @set:JsonProperty("pfm")
    var pfm = ""

    @JsonProperty("token")
    @get:JsonProperty("token")
    @set:JsonProperty("token")
    var token = ""

    @JsonProperty("pid")
    @get:JsonProperty("pid")
    @set:JsonProperty("pid")
    var pid = ""

    @JsonProperty("ft")
    @get:JsonProperty("ft")
    @set:JsonProperty("ft")
    var ft = ""

    @JsonProperty("to")
    @get:JsonProperty("to")
    @set:JsonProperty("to")
    var to = ""

    @JsonProperty("stationId")
    @get:JsonProperty("stationId")
    @set:JsonProperty("stationId")
    var stationId = ""

    @JsonProperty("stationName")
    @get:JsonProperty("stationName")
    @set:JsonProperty("stationName")
    var stationName = ""

    @JsonProperty("service")
    @get:JsonProperty("service")
    @set:JsonProperty("service")
    var service = ""

    @JsonProperty("areaId")
    @get:JsonProperty("areaId")
    @set:JsonProperty("areaId")
    var areaId = ""

    @JsonProperty("fileName")
    @get:JsonProperty("fileName")
    @set:JsonProperty("fileName")
    var fileName = ""

    @JsonProperty("filePath")
    @get:JsonProperty("filePath")
    @set:JsonProperty("filePath")
    var filePath = ""

    @JsonProperty("mediaStoreID")
    @get:JsonProperty("mediaStoreID")
    @set:JsonProperty("mediaStoreID")
    var mediaStoreID = ""

    /**
     * Holds keys that match no declared property, and is hidden from normal property handling so
     * it is not written as a nested object.
     */
    @JsonIgnore
    private val additionalProperties: MutableMap<String, Any> = HashMap()
    /**
     * Jackson writes each entry as a top-level key. The returned map is the backing map itself.
     */
    @JsonAnyGetter
    fun getAdditionalProperties(): Map<String, Any> {
        return this.additionalProperties
    }

    /**
     * Jackson calls this once per unknown key, and a repeated key overwrites the earlier value.
     */
    @JsonAnySetter
    fun setAdditionalProperty(name: String, value: Any) {
        this.additionalProperties[name] = value
    }
}
