/*
 * Holds a video ad's click-through URL with its click-tracking and custom-click URL lists, and
 * converts them to and from a JSONObject. Empty lists are left out when writing and come back as
 * empty lists when reading.
 */
package io.privonor.wave

import org.json.JSONArray
import org.json.JSONObject

internal data class VideoClicks(
    var clickThrough: String? = null,
    var clickTrackings: List<String> = emptyList(),
    var customClicks: List<String> = emptyList(),
) : JsonWrapper<VideoClicks>(VideoClicks.jsonAdapter) {
    companion object {
        val jsonAdapter: JsonConverter<VideoClicks> = object : JsonConverter<VideoClicks> {
            override fun toJson(value: VideoClicks): JSONObject {
                val json = JSONObject()
                // A null clickThrough stores no key.
                json.put("clickThrough", value.clickThrough)
                if (value.clickTrackings.isNotEmpty()) {
                    json.put("clickTrackings", JSONArray(value.clickTrackings))
                }
                if (value.customClicks.isNotEmpty()) {
                    json.put("customClicks", JSONArray(value.customClicks))
                }
                return json
            }

            override fun fromJson(json: JSONObject?): VideoClicks? {
                if (json == null) return null
                return VideoClicks(
                    clickThrough = json.optString("clickThrough"),
                ).apply {
                    // A missing array keeps the default empty list. A present array replaces it
                    // with its elements in order.
                    json.optJSONArray("clickTrackings")
                        ?.let { jsonArray ->
                            this.clickTrackings = (0 until jsonArray.length()).asSequence()
                                .map { jsonArray.getString(it) }.toList()
                        }
                    json.optJSONArray("customClicks")
                        ?.let { jsonArray ->
                            this.customClicks = (0 until jsonArray.length()).asSequence()
                                .map { jsonArray.getString(it) }.toList()
                        }
                }
            }

        }
    }
}
