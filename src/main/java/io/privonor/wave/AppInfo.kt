/*
 * Builds the "app" JSON object of a Sentry event from three values read off an AdInfoProvider.
 */
package io.privonor.wave

import org.json.JSONException
import org.json.JSONObject

/**
 * The "app" context of a Sentry event. Serialization is one-way.
 */
internal class AppInfo(provider: AdInfoProvider) : JsonWrapper<AppInfo>(serializer) {
    /**
     * Read once at construction, so later changes to the provider are not seen.
     */
    val appIdentifier: String = provider.appId
    val appName: String = provider.appName
    val appVersion: String = provider.appVersion

    companion object {
        val serializer = object : JsonConverter<AppInfo> {
            override fun toJson(value: AppInfo): JSONObject = JSONObject()
                .put("app_identifier", value.appIdentifier)
                .put("app_name", value.appName)
                .put("app_version", value.appVersion)

            // Always throws, so parsing an AppInfo back fails.
            override fun fromJson(json: JSONObject?): AppInfo = throw JSONException("Unsupported")
        }
    }
}
