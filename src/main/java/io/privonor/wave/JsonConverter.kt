/*
 * Interface for turning T into a JSONObject and back. fromJson accepts null and may return null.
 */
package io.privonor.wave

import org.json.JSONObject

interface JsonConverter<T> {
    fun fromJson(json: JSONObject?): T?
    fun toJson(value: T): JSONObject
}
