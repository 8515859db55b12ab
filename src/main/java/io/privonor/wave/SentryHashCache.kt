/*
 * Holds a hash together with its createdAt and timeout values. Equality and hashing use all three
 * fields. The companion serializer is passed to JsonWrapper to convert instances to and from JSON.
 */
package io.privonor.wave

import org.json.JSONObject

internal class SentryHashCache(val hash: String, val createdAt: Long, val timeout: Long) :
    JsonWrapper<SentryHashCache>(serializer) {

    override fun toString(): String {
        return "SentryHashCache(hash=$hash, createdAt=$createdAt, timeout=$timeout)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SentryHashCache) return false

        if (hash != other.hash) return false
        if (createdAt != other.createdAt) return false
        if (timeout != other.timeout) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes the same three fields that equals compares, with the usual 31 multiplier, so equal
        // objects give equal hash codes.
        var result = hash.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + timeout.hashCode()
        return result
    }

    companion object {
        /**
         * It lives in the companion so that the superclass constructor call can use it before the
         * instance exists.
         */
        val serializer = object : JsonConverter<SentryHashCache> {
            override fun toJson(value: SentryHashCache): JSONObject {
                return JSONObject().apply {
                    // These keys must match those read in fromJson, or round trips fail.
                    put("hash", value.hash)
                    put("createdAt", value.createdAt)
                    put("timeout", value.timeout)
                }
            }

            // A null object gives null. A missing or wrongly typed key makes getString or getLong
            // throw JSONException instead of returning null.
            override fun fromJson(json: JSONObject?): SentryHashCache? {
                json ?: return null
                val hash = json.getString("hash")
                val createdAt = json.getLong("createdAt")
                val timeout = json.getLong("timeout")

                return SentryHashCache(
                    hash = hash,
                    createdAt = createdAt,
                    timeout = timeout
                )
            }
        }
    }
}
