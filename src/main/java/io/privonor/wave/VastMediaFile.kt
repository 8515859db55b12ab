/*
 * Holds one VAST media file's attributes, including a local path, and converts it to and from
 * JSON. Every field is written and read under its own name. Equality and hashing are the
 * data-class versions over all eleven properties.
 */
package io.privonor.wave

import org.json.JSONObject

data class VastMediaFile(
    var value: String? = null,
    var id: String? = null,
    var delivery: String? = null,
    var type: String? = null,
    var bitrate: Int = 0,
    var width: Int = 0,
    var height: Int = 0,
    var scalable: Boolean = false,
    var maintainAspectRatio: Boolean = false,
    var apiFramework: String? = null,
    var mediaLocalPath: String? = null,
) : JsonWrapper<VastMediaFile>(serializer) {
    companion object {
        val serializer = object : JsonConverter<VastMediaFile> {
            override fun toJson(value: VastMediaFile): JSONObject {
                val json = JSONObject()
                // Null strings drop their key, since put with null removes it. Numbers and
                // booleans are always written.
                json.put("value", value.value)
                json.put("id", value.id)
                json.put("delivery", value.delivery)
                json.put("type", value.type)
                json.put("bitrate", value.bitrate)
                json.put("width", value.width)
                json.put("height", value.height)
                json.put("scalable", value.scalable)
                json.put("maintainAspectRatio", value.maintainAspectRatio)
                json.put("apiFramework", value.apiFramework)
                json.put("mediaLocalPath", value.mediaLocalPath)
                return json
            }

            // Absent keys read as defaults: empty string for text, 0 for bitrate, width and
            // height, and false for the flags. A default instance, whose strings are null,
            // therefore comes back with empty strings and no longer equals the original.
            override fun fromJson(json: JSONObject?): VastMediaFile? = json?.let {
                VastMediaFile(
                    value = it.optString("value"),
                    id = it.optString("id"),
                    delivery = it.optString("delivery"),
                    type = it.optString("type"),
                    bitrate = it.optInt("bitrate"),
                    width = it.optInt("width"),
                    height = it.optInt("height"),
                    scalable = it.optBoolean("scalable"),
                    maintainAspectRatio = it.optBoolean("maintainAspectRatio"),
                    apiFramework = it.optString("apiFramework"),
                    mediaLocalPath = it.optString("mediaLocalPath")
                )
            }
        }
    }
}
