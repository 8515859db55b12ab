/*
 * Turns Kotlin collections and maps into org.json arrays and objects. toJsonObject recurses into
 * nested maps and lists and lets JsonWrapper values serialize themselves, while toJsonArray
 * converts only JsonWrapper elements and puts the rest as they are.
 */
package io.privonor.wave

import org.json.JSONArray
import org.json.JSONObject

internal object JsonCollectionConverter {
    fun <T> toJsonArray(list: Collection<T>): JSONArray =
        JSONArray().apply {
            list.forEach { put(if (it is JsonWrapper<*>) it.toJSONObject() else it) }
        }

    fun toJsonObject(map: Map<*, *>): JSONObject =
        JSONObject().apply {
            // A null key becomes the string "null", and keys whose text matches overwrite each
            // other, the later entry winning.
            map.forEach { (k, v) ->
                val key = k?.toString() ?: "null"
                // A null map value throws NullPointerException here, so callers must pass maps
                // with no null values.
                val value = v!!
                // Floats are widened to double; a Set is not a List, so it falls to the last
                // branch and is stored as its toString text.
                when (value) {
                    is Map<*, *> -> put(key, toJsonObject(value))
                    is List<*> -> put(key, toJsonArray(value))
                    is JsonWrapper<*> -> put(key, value.toJSONObject())
                    is JSONObject, is JSONArray -> put(key, value)
                    is Int -> put(key, value)
                    is Long -> put(key, value)
                    is Boolean -> put(key, value)
                    is Float -> put(key, value.toDouble())
                    is Double -> put(key, value)
                    else -> put(key, value.toString())
                }
            }
        }
}
