/*
 * Holds the os block of an error report: the name fixed to Android and the version read from the
 * provider once, at construction; toJson writes both under "name" and "version".
 */
package io.privonor.wave

import org.json.JSONException
import org.json.JSONObject

/**
 * The "os" context of a Sentry event. Serialization is one-way.
 */
internal class OsInfo(provider: AdInfoProvider) : JsonWrapper<OsInfo>(serializer) {
    val name: String = "Android"
    val version: String = provider.osVersion

    companion object {
        val serializer = object : JsonConverter<OsInfo> {
            override fun toJson(value: OsInfo): JSONObject = JSONObject()
                .put("name", value.name)
                .put("version", value.version)

            override fun fromJson(json: JSONObject?): OsInfo = throw JSONException("Unsupported")
        }
    }
}
