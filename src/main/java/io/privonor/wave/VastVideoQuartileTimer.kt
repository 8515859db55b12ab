/*
 * Runs on a timer, and on each tick reads the video view's position and duration into a whole
 * percent. Each time the percent reaches the next quartile threshold, it sends that quartile's
 * tracking event and advances the player's quartileIndex. The flags and the index are shared with
 * the player. After the third quartile, quartile tracking stops. Any exception during the read
 * cancels this task.
 */
package io.privonor.wave

import io.privonor.wave.ui.vast.ui.VastVideoPlayer
import java.util.TimerTask

internal class VastVideoQuartileTimer(private val player: VastVideoPlayer) : TimerTask() {
    override fun run() {
        val percent = try {

            player.currentPosition = player.videoView.getCurrentPosition()

            val duration = player.videoView.getDuration()

            // A zero duration, as before the video is prepared, skips the tick and avoids dividing
            // by zero.
            if (duration == 0) return

            (player.currentPosition * 100) / duration
        } catch (e: Exception) {
            Logger.logError("QuartileTimer error: ${e.message}", null)
            cancel()
            return
        }

        // Example: at 45000 of 60000 ms the percent is 75, and with quartileIndex 3 the threshold
        // is 75, so THIRDQUARTILE fires. At most one quartile advances per tick.
        if (percent >= player.quartileIndex * 25) {
            when (player.quartileIndex) {
                0 -> {
                    if (!player.startTracked) {
                        player.startTracked = true
                        player.eventListener?.onVideoStarted()
                    }

                    if (!player.impressionTracked) {
                        player.impressionTracked = true

                        player.trackEvent(TrackingEvent("IMPRESSION", player.vastModel?.urls?: emptyList()))
                    }

                    player.trackEvent("START")

                    player.resultCallback?.onResult(AdResult.Empty)
                }

                1 -> player.trackEvent("FIRSTQUARTILE")
                2 -> player.trackEvent("MIDPOINT")
                3 -> {
                    player.trackEvent("THIRDQUARTILE")
                    // Tracking stops here, after the third quartile, so completion is not sent
                    // from this timer.
                    player.stopQuartileTracking()
                }
            }
            player.quartileIndex++
        }
    }
}
