/*
 * Wraps one preformatted message string for a Sentry event. SERIALIZER writes it only as a JSON
 * object with a single formatted field, and fromJson always throws JSONException, so messages can
 * be sent but never parsed back.
 */
package io.privonor.wave

import org.json.JSONException
import org.json.JSONObject

internal class SentryMessage(val formatted: String) : JsonWrapper<SentryMessage>(SERIALIZER) {

    companion object {
        @JvmField
        val SERIALIZER = object : JsonConverter<SentryMessage> {
            override fun toJson(value: SentryMessage): JSONObject = JSONObject().apply {
                put("formatted", value.formatted)
            }

            override fun fromJson(json: JSONObject?): SentryMessage {
                throw JSONException("Unsupported")
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SentryMessage) return false

        // Equality depends on formatted alone, matching hashCode, so equal messages hash alike.
        if (formatted != other.formatted) return false

        return true
    }

    override fun hashCode(): Int {
        return formatted.hashCode()
    }

    override fun toString(): String {
        return "SentryMessage(formatted=$formatted)"
    }
}
