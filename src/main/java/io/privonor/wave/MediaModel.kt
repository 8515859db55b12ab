/*
 * Converts a parsed VAST ad to and from org.json. Nested media files, companions and video clicks
 * go through their own converters, tracking events are written as a flat string map, and
 * impression URLs as a string array. fromJson is the inverse of toJson but tolerates absent or
 * malformed parts.
 */
package io.privonor.wave

import org.json.JSONArray
import org.json.JSONObject

/**
 * The parsed VAST ad: its media files and the one picked to play, companions, tracking events by
 * name, video clicks and impression URLs.
 */
internal data class MediaModel(
    var mediaFiles: List<VastMediaFile> = emptyList(),
    var mediaFile: VastMediaFile? = null,
    var companions: List<VastCompanion> = emptyList(),
    var trackingEvents: Map<String, String> = emptyMap(),
    var videoClicks: VideoClicks? = null,
    var urls: List<String> = emptyList(),
) : JsonWrapper<MediaModel>(jsonAdapter) {

    /**
     * The downloaded file when there is one, else the remote media URL.
     */
    val url: String?
        get() = mediaFile?.mediaLocalPath?.takeIf { it.isNotEmpty() } ?: mediaFile?.value

    companion object {
        val jsonAdapter: JsonConverter<MediaModel> = object : JsonConverter<MediaModel> {
            override fun toJson(value: MediaModel): JSONObject {
                val json = JSONObject()
                json.put("mediaFiles", JSONArray(value.mediaFiles.map { it.toJSONObject() }))
                // A null mediaFile or videoClicks makes org.json drop the key, so fromJson then
                // reads null for it.
                json.put("mediaFile", value.mediaFile?.toJSONObject())
                json.put("companions", JSONArray(value.companions.map { it.toJSONObject() }))
                json.put("trackingEvents", JSONObject(value.trackingEvents))
                json.put("videoClicks", value.videoClicks?.toJSONObject())
                json.put("urls", JSONArray(value.urls))
                return json
            }

            override fun fromJson(json: JSONObject?): MediaModel? {
                // A null object gives null rather than an empty model.
                if (json == null) return null
                // Missing arrays or objects fall back to empty lists, an empty map or null, and
                // entries whose converter returns null are left out.
                return MediaModel(
                    mediaFiles = json.optJSONArray("mediaFiles").objects()
                        .mapNotNull { VastMediaFile.serializer.fromJson(it) },
                    mediaFile = VastMediaFile.serializer.fromJson(json.optJSONObject("mediaFile")),
                    companions = json.optJSONArray("companions").objects()
                        .mapNotNull { VastCompanion.serializer.fromJson(it) },
                    trackingEvents = json.optJSONObject("trackingEvents")?.let { events ->
                        events.keys().asSequence().associateWith { events.optString(it) }
                    } ?: emptyMap(),
                    videoClicks = VideoClicks.jsonAdapter.fromJson(json.optJSONObject("videoClicks")),
                    urls = json.optJSONArray("urls")?.let { array ->
                        (0 until array.length()).map { array.getString(it) }
                    } ?: emptyList(),
                )
            }

            // Skips elements that are not JSON objects, so the list can be shorter than the array.
            private fun JSONArray?.objects(): List<JSONObject> =
                if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
        }
    }
}
