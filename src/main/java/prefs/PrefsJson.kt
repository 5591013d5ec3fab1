package prefs

import java.io.Reader
import java.io.Writer
import kotlinx.serialization.json.*

internal object JsonConfig {
    fun configure(builder: JsonBuilder) {
        builder.isLenient = false
        builder.allowSpecialFloatingPointValues = false
    }
}

@JvmField
val json =
    Json {
        JsonConfig.configure(this)
    }

fun Writer.writePrefs(
    prefsName: String,
    data: Map<String, Any?>
): Writer {
    this.write(
        buildJsonObject {
            putJsonObject("metaData") {
                put("name", prefsName)
            }
            putJsonArray("data") {
                // Only Int, Long, Float, Boolean, String and Set values are written; nulls and
                // other types are left out without error.
                data.forEach { (prefKey, prefValue) ->
                    when (prefValue) {
                        is Int -> addJsonObject {
                            put("type", "int")
                            put("key", prefKey)
                            put("value", prefValue)
                        }

                        is Long -> addJsonObject {
                            put("type", "long")
                            put("key", prefKey)
                            put("value", prefValue)
                        }

                        is Float -> addJsonObject {
                            put("type", "float")
                            put("key", prefKey)
                            put("value", prefValue)
                        }

                        is Boolean -> addJsonObject {
                            put("type", "boolean")
                            put("key", prefKey)
                            put("value", prefValue)
                        }

                        is String -> addJsonObject {
                            put("type", "string")
                            put("key", prefKey)
                            put("value", prefValue)
                        }

                        is Set<*> -> {
                            addJsonObject {
                                put("type", "set")
                                put("key", prefKey)
                                putJsonArray("value") {
                                    (prefValue as Set<String>).forEach {
                                        add(it)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }.toString()
    )
    return this
}

/**
 * A missing metaData object or name gives a null name; a missing data array gives an empty map.
 */
fun Reader.readPrefs(): Pair<String?, Map<String?, Any?>> {
    val jsonObject = json.parseToJsonElement(readText()).jsonObject
    val prefsName = jsonObject["metaData"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull
    val options =
        jsonObject["data"]
            ?.jsonArray
            ?.asSequence()
            ?.filterIsInstance<JsonObject>()
            ?.mapNotNull(EntryParser::parseEntry)
            ?.toMap() ?: HashMap()
    return prefsName to options
}

internal object EntryParser {
    fun parseEntry(jsonObject: JsonObject): Pair<String?, Any?>? {
        val typeStr =
            jsonObject["type"]?.jsonPrimitive?.content ?: return null
        val key = (jsonObject["key"]?.jsonPrimitive ?: return null).contentOrNull
        val valueElement = jsonObject["value"] ?: return null
        val value: Any? =
            when (typeStr) {
                "int" -> valueElement.jsonPrimitive.int

                "long" -> valueElement.jsonPrimitive.long

                "float" -> valueElement.jsonPrimitive.float

                "boolean" -> valueElement.jsonPrimitive.boolean

                "string" -> valueElement.jsonPrimitive.content

                "set" ->
                    valueElement.jsonArray
                        .mapTo(HashSet()) {
                            // JSON null elements become null members of the set.
                            it.jsonPrimitive.contentOrNull
                        }

                else -> return null
            }
        return key to value
    }
}
