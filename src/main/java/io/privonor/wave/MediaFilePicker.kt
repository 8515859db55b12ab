/*
 * Picks one VAST media file for the current screen. It keeps entries with a non-empty type and
 * value whose type matches the video pattern, and returns null if none do. It sorts them by
 * AreaDistanceComparator against the display's pixel area, then returns the first whose
 * orientation matches the screen, or else the first in sort order.
 */
package io.privonor.wave

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics

class MediaFilePicker(
    private val context: Context,
    var width: Int = 0,
    var height: Int = 0,
    var area: Int = width * height
) : BidSelector {
    override fun select(mediaFiles: List<VastMediaFile>): VastMediaFile? {
        val videos = mediaFiles.filter {
            // The inline (?i) makes only the subtype case-insensitive, so "video/MP4" passes and
            // "VIDEO/mp4" does not.
            !it.type.isNullOrEmpty() && !it.value.isNullOrEmpty() &&
                    it.type?.matches(Regex("video/.*(?i)(mp4|3gpp|mp2t|webm|matroska)")) == true
        }
        if (videos.isEmpty()) {
            Logger.logWarning("pickVideo: No media files")
            return null
        }

        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        // The constructor's size values are overwritten on each call with the live display size.
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels
        area = width * height

        // Fallback: the first file in area order
        val closestAreaVideo = videos.sortedWith(AreaDistanceComparator(area)).first()

        // Preferred: the first file in area order whose orientation matches the screen
        val screenOrientation = context.resources.configuration.orientation

        val filteredMediaFiles = videos.sortedWith(AreaDistanceComparator(area))
        val betterFitVideo = filteredMediaFiles.firstOrNull {
            // Square videos count as landscape.
            val videoOrientation = if (it.height > it.width) {
                Configuration.ORIENTATION_PORTRAIT // 1
            } else {
                Configuration.ORIENTATION_LANDSCAPE // 2
            }
            screenOrientation == videoOrientation
        }

        return betterFitVideo ?: closestAreaVideo
    }
}
