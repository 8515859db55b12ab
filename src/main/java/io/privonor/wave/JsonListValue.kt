/*
 * Wraps a collection so it can be written as a JSON object with one "values" array. It can be
 * serialized only; reading it back is refused.
 */
package io.privonor.wave

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class JsonListValue(obj: Collection<Any?>) : JsonWrapper<JsonListValue>(SERIALIZER) {
    val values: MutableCollection<Any?>

    init {
        // Copies the input into a new ArrayList, so later changes to the caller's collection are
        // not seen here.
        values = ArrayList<Any?>()
        values.addAll(obj)
    }

    companion object {
        @JvmField
        val SERIALIZER: JsonConverter<JsonListValue> = object : JsonConverter<JsonListValue> {
            override fun toJson(value: JsonListValue): JSONObject {
                return JSONObject().put(
                    "values",
                    JSONArray().apply {
                        value.values.forEach {
                            // Nested wrappers are written as their own JSON objects; all other
                            // elements, including null, are put into the array as they are.
                            put(if (it is JsonWrapper<*>) it.toJSONObject() else it)
                        }
                    })
            }

            override fun fromJson(json: JSONObject?): JsonListValue {
                // Always throws, so a JsonListValue cannot be rebuilt from JSON.
                throw JSONException("Unsupported")
            }
        }
    }
}
