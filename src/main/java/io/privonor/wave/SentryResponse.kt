/*
 * Holds a remote enabled flag and a timeout, plus a local creation time, and converts them to and
 * from JSON through a companion converter that is passed to JsonWrapper.
 */
package io.privonor.wave

import org.json.JSONException
import org.json.JSONObject

data class SentryResponse(
    val enabled: Boolean,
    val timeout: Long,
    var createdAt: Long
) : JsonWrapper<SentryResponse>(jsonSerializer) {
    internal companion object {
        val jsonSerializer: JsonConverter<SentryResponse> = object :
            JsonConverter<SentryResponse> {
            @Throws(JSONException::class)
            override fun toJson(value: SentryResponse): JSONObject {
                val jsonObject = JSONObject()
                // createdAt is not written to JSON; it exists only on the local object.
                jsonObject.put("Enabled", value.enabled)
                jsonObject.put("Timeout", value.timeout)

                return jsonObject
            }

            // A null JSON object yields null. A missing Enabled defaults to true and a missing
            // Timeout to 0, so {"Timeout":5000} gives enabled true and timeout 5000. createdAt is
            // stamped with the parse time, not read from the JSON.
            override fun fromJson(json: JSONObject?): SentryResponse? {
                return if (json == null) {
                    null
                } else {
                    SentryResponse(
                        json.optBoolean("Enabled", true),
                        json.optLong("Timeout"),
                        System.currentTimeMillis()
                    )
                }
            }
        }
    }
}
