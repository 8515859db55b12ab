/*
 * Builds a Sentry error event from ad info, a log level, breadcrumbs, a message and a throwable,
 * and serializes it to JSON in one direction only. Every field is fixed at construction: a random
 * event id, a timestamp in seconds, and strings taken from AdInfoProvider. The companion
 * SERIALIZER reads those fields, writes the optional keys only when they are present and
 * non-empty, and always writes sdk, user and contexts.
 */
package io.privonor.wave

import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

internal class SentryEvent(
    info: AdInfoProvider,
    level: LogLevel?,
    breadcrumbs: Collection<BreadcrumbEntry>?,
    message: SentryMessage?,
    throwable: Throwable?,
) : JsonWrapper<SentryEvent>(SERIALIZER) {

    companion object {
        val SERIALIZER: JsonConverter<SentryEvent> = object : JsonConverter<SentryEvent> {
            override fun toJson(value: SentryEvent): JSONObject {
                // The 36-character UUID string loses its four hyphens, which leaves 32 hex digits.
                val builder = JSONObject()
                    .put("event_id", value.eventId.toString().replace("-", ""))
                    .put("timestamp", value.timestamp)
                    .put("platform", value.platform)
                    .put("sdk", value.sdk.toJSONObject())

                value.level?.let {
                    builder.put("level", it.toString())
                }
                value.logger?.let {
                    // A logger value made only of whitespace is dropped, but the other strings
                    // below are dropped only when they are fully empty.
                    if (it.isNotBlank())
                        builder.put("logger", it)
                }
                value.serverName?.let {
                    if (it.isNotEmpty())
                        builder.put("server_name", it)
                }
                value.release?.let {
                    if (it.isNotEmpty())
                        builder.put("release", it)
                }
                // tags starts empty and nothing in this class fills it, so the key appears only
                // when a caller has added entries before serialization.
                if (value.tags.isNotEmpty()) {
                    builder.put("tags", JsonCollectionConverter.toJsonObject(value.tags))
                }
                value.environment?.let {
                    if (it.isNotEmpty())
                        builder.put("environment", it)
                }
                value.exception?.let {
                    builder.put("exception", it.toJSONObject())
                }
                value.breadcrumbs?.let {
                    // A breadcrumb collection that is present but empty still leaves the key out.
                    if (it.values.isNotEmpty())
                        builder.put("breadcrumbs", it.toJSONObject())
                }

                value.message?.let {
                    builder.put("message", it.toJSONObject())
                }

                builder.put("user", value.user.toJSONObject())
                builder.put("contexts", value.contexts.toJSONObject())

                return builder
            }

            // Events are only sent, never parsed, so reading one back always throws.
            override fun fromJson(json: JSONObject?): SentryEvent {
                throw JSONException("Unsupported")
            }
        }
    }


    private val platform = "java"
    val eventId = UUID.randomUUID()
    /**
     * Integer division truncates milliseconds to whole seconds; for example, 12345 ms becomes 12.
     */
    val timestamp = System.currentTimeMillis().div(1000)
    val sdk = SdkInfo()
    val level = level
    /**
     * logger, release, serverName and environment take the provider's locale, campaignId,
     * countryCode and adUnitId, in that order.
     */
    val logger = info.locale
    val release = info.campaignId
    val tags = HashMap<String, String>()
    val serverName = info.countryCode
    val environment = info.adUnitId
    /**
     * Declared var, so it can be replaced before serialization; null input leaves it null and
     * omits the key.
     */
    var breadcrumbs = breadcrumbs?.let { JsonListValue(it) }
    val user = UserPayload(info)
    val contexts = SentryContexts(info)
    var exception = throwable?.let { ThrowableChain(it) }
    val message = message
}
