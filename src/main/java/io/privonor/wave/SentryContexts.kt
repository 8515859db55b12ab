/*
 * Builds the contexts object for error reports from an AdInfoProvider and serializes device, OS
 * and app info under those keys. The converter only writes JSON; reading always throws.
 */
package io.privonor.wave

import org.json.JSONException
import org.json.JSONObject

internal class SentryContexts(
    provider: AdInfoProvider
) : JsonWrapper<SentryContexts>(serializer) {
    /**
     * The three parts are mutable and nullable, and setting one to null leaves its key out of
     * toJson.
     */
    var device: DeviceInfo? = DeviceInfo(provider)
    var os: OsInfo? = OsInfo(provider)
    var app: AppInfo? = AppInfo(provider)

    companion object {
        val serializer = object : JsonConverter<SentryContexts> {
            override fun fromJson(json: JSONObject?): SentryContexts? {
                throw JSONException("Unsupported")
            }

            override fun toJson(value: SentryContexts): JSONObject {
                return JSONObject().apply {
                    if (value.device != null) {
                        put("device", value.device!!.toJSONObject())
                    }
                    if (value.os != null) {
                        put("os", value.os!!.toJSONObject())
                    }
                    if (null != value.app) {
                        put("app", value.app!!.toJSONObject())
                    }
                }
            }
        }
    }
}
