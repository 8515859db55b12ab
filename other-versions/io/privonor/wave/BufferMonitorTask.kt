/*
 * Detects stalled playback of a VastPlayer. Each timer tick appends the media player's current
 * position to the player's sample list. Once the list holds more than 20 samples, the newest
 * sample is compared with the oldest to toggle isBuffering, and the matching UI reaction is posted
 * to the player's handler.
 */
package io.privonor.wave

import io.privonor.wave.ui.vast.VastPlayer
import java.util.TimerTask

internal class BufferMonitorTask(private val player: VastPlayer) : TimerTask() {
    override fun run() {
        player.bufferSamples?.let {
            if (it.size > 20) {
                // Equal positions count as stalled: with 21 samples where both the first and the
                // last are 5000, buffering starts. The isBuffering checks make each state change
                // post only once, and removing the oldest sample keeps the window at 21.
                if (it[it.size - 1] > it[0]) {
                    // playback has resumed
                    if (player.isBuffering) {
                        player.isBuffering = false
                        player.handler?.post(::onPlaybackResumed)
                    }
                } else {
                    // we're buffering / stalled
                    if (!player.isBuffering) {
                        player.isBuffering = true
                        player.handler?.post(::onBufferingStarted)
                    }
                }
                it.removeAt(0)
            }
            player.mediaPlayer?.currentPosition?.let { t ->
                it.add(t)
            }
        }
    }

    private fun onBufferingStarted() {
        player.showMessage("Buffering...")
    }

    private fun onPlaybackResumed() {
        player.resumePlayback()
    }
}
