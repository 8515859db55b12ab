/*
 * Holds one VAST companion's resources and tracking URLs and converts it to and from JSON. toJson
 * writes every field except staticMimeType, so that field comes back null after a round trip.
 * Absent string keys read back as empty strings, which is why hasNoResources treats null and empty
 * alike.
 */
package io.privonor.wave

import org.json.JSONObject

data class VastCompanion(
    var staticResource: String? = null,
    var staticMimeType: String? = null,
    var htmlResource: String? = null,
    var trackingEvents: Map<String, String> = mapOf(),
    var clickThrough: String? = null,
    var iframeResource: String? = null,
    var staticResourceFilePath: String? = null,
    var clickTracking: String? = null
) : JsonWrapper<VastCompanion>(serializer) {
    /**
     * True only when none of the static, HTML or iframe resources has text. For example,
     * staticResource = "" with the other two null counts as having no resources.
     */
    fun hasNoResources(): Boolean {
        return staticResource.isNullOrEmpty() && htmlResource.isNullOrEmpty() && iframeResource.isNullOrEmpty()
    }

    /**
     * Compares all eight properties, the same fields hashCode combines, so equal companions hash
     * equally.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VastCompanion) return false

        if (staticResource != other.staticResource) return false
        if (staticMimeType != other.staticMimeType) return false
        if (htmlResource != other.htmlResource) return false
        if (trackingEvents != other.trackingEvents) return false
        if (clickThrough != other.clickThrough) return false
        if (iframeResource != other.iframeResource) return false
        if (staticResourceFilePath != other.staticResourceFilePath) return false
        if (clickTracking != other.clickTracking) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields together with multiplier 31, with null counting as 0. A default
        // instance, with all nulls and an empty map, hashes to 0.
        var result = staticResource?.hashCode() ?: 0
        result = 31 * result + (staticMimeType?.hashCode() ?: 0)
        result = 31 * result + (htmlResource?.hashCode() ?: 0)
        result = 31 * result + trackingEvents.hashCode()
        result = 31 * result + (clickThrough?.hashCode() ?: 0)
        result = 31 * result + (iframeResource?.hashCode() ?: 0)
        result = 31 * result + (staticResourceFilePath?.hashCode() ?: 0)
        result = 31 * result + (clickTracking?.hashCode() ?: 0)
        return result
    }

    companion object {
        val serializer = object : JsonConverter<VastCompanion> {
            override fun toJson(value: VastCompanion): JSONObject {
                val json = JSONObject()
                // JSONObject.put with a null value removes the key, so null fields are simply
                // absent from the output.
                json.put("staticResource", value.staticResource)
                json.put("htmlResource", value.htmlResource)
                json.put("clickThrough", value.clickThrough)
                json.put("clickTracking", value.clickTracking)
                json.put("iframeResource", value.iframeResource)
                json.put("staticResourceFilePath", value.staticResourceFilePath)
                // The map goes under the singular key trackingEvent and is omitted when empty, so
                // an empty map and a missing key read back the same.
                if (value.trackingEvents.isNotEmpty()) {
                    json.put("trackingEvent", JSONObject(value.trackingEvents))
                }
                return json
            }

            // A null object gives null; otherwise optString turns each absent key into an empty
            // string rather than null.
            override fun fromJson(json: JSONObject?): VastCompanion? = json?.let {
                VastCompanion(
                    staticResource = it.optString("staticResource"),
                    htmlResource = it.optString("htmlResource"),
                    clickThrough = it.optString("clickThrough"),
                    iframeResource = it.optString("iframeResource"),
                    staticResourceFilePath = it.optString("staticResourceFilePath"),
                    clickTracking = it.optString("clickTracking")
                ).also { c ->
                    it.optJSONObject("trackingEvent")?.let { trackingEvent ->
                        val events = LinkedHashMap<String, String>()
                        trackingEvent.keys().forEach { key ->
                            events[key] = trackingEvent.optString(key).orEmpty()
                        }
                        c.trackingEvents = events
                    }
                }
            }
        }
    }
}
