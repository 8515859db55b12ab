/*
 * Reads the device model from the provider once, at construction, and serializes it as a one-field
 * JSON object through the JsonWrapper base.
 */
package io.privonor.wave

import org.json.JSONException
import org.json.JSONObject

/**
 * The "device" context of a Sentry event. Serialization is one-way.
 */
internal class DeviceInfo(provider: AdInfoProvider) : JsonWrapper<DeviceInfo>(serializer) {
    val model: String = provider.deviceModel

    companion object {
        val serializer = object : JsonConverter<DeviceInfo> {
            override fun toJson(value: DeviceInfo): JSONObject = JSONObject().put("model", value.model)

            // Throws JSONException for any input, including null, so a DeviceInfo is never rebuilt
            // from JSON.
            override fun fromJson(json: JSONObject?): DeviceInfo = throw JSONException("Unsupported")
        }
    }
}
