/*
 * Describes the SDK by name and version and serializes both into a JSON object under the keys
 * "name" and "version". Equality and hashing use both fields, and reading the object back from
 * JSON is not supported.
 */
package io.privonor.wave

import org.json.JSONException
import org.json.JSONObject

class SdkInfo(
    val sdkName: String = "io.privonor.wave",
    val sdkVersion: String = "1.1.2"
) : JsonWrapper<SdkInfo>(SERIALIZER) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SdkInfo) return false

        if (sdkName != other.sdkName) return false
        if (sdkVersion != other.sdkVersion) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sdkName.hashCode()
        result = 31 * result + sdkVersion.hashCode()
        return result
    }

    override fun toString(): String {
        return "SentrySdk(sdkName=$sdkName, sdkVersion=$sdkVersion)"
    }

    companion object {
        val SERIALIZER = object : JsonConverter<SdkInfo> {
            override fun toJson(value: SdkInfo) = JSONObject()
                .put("name", value.sdkName)
                .put("version", value.sdkVersion)

            // Always throws JSONException, whatever JSON is passed.
            override fun fromJson(json: JSONObject?): SdkInfo = throw JSONException("Unsupported")
        }
    }
}
