/*
 * Runs on a timer, and on each tick copies the media player's position into the player and turns
 * it into a whole percent of the duration. Once that percent reaches quartileIndex × 25, it fires
 * the tracking event for that quartile and advances quartileIndex. The startTracked and
 * impressionTracked flags and the quartile index all live on the shared player. Any exception
 * while reading the position cancels the task for good.
 */
package io.privonor.wave

import io.privonor.wave.ui.vast.VastPlayer
import java.util.TimerTask

class VastQuartileTimer(private val player: VastPlayer) : TimerTask() {
    override fun run() {
        val percent = try {
            player.currentPosition = player.mediaPlayer?.currentPosition ?: 0

            val duration = player.mediaPlayer?.duration ?: 0

            // A zero duration skips the tick, which also keeps the division below from dividing by
            // zero.
            if (duration == 0) return

            (player.currentPosition * 100) / duration
        } catch (e: Exception) {
            Logger.logError("QuartileTimer error: ${e.message}", null)
            cancel()
            return
        }

        // Example: at 30000 of 60000 ms the percent is 50, and with quartileIndex 2 the threshold
        // is 50, so MIDPOINT fires. Only one quartile advances per tick, so a jump to 80% catches
        // up over the next ticks.
        if (percent >= player.quartileIndex * 25) {

            when (player.quartileIndex) {
                0 -> {
                    if (!player.startTracked) {
                        player.startTracked = true
                        player.eventListener?.onVideoStarted()
                    }

                    if (!player.impressionTracked) {
                        player.impressionTracked = true

                        player.trackEvent(
                            TrackingEvent("IMPRESSION", player.mediaModel?.urls ?: emptyList())
                        )
                    }
                    player.trackEvent("START")
                    player.resultCallback?.onResult(AdResult.Empty)
                }

                1 -> player.trackEvent("FIRSTQUARTILE")

                2 -> player.trackEvent("MIDPOINT")

                3 -> {
                    player.trackEvent("THIRDQUARTILE")
                    player.completeVideo()
                }
            }
            // The index only moves past a quartile after that quartile's events are sent, so no
            // quartile fires twice.
            player.quartileIndex += 1
        }
    }
}
