/*
 * A timer task that, on each tick, posts to the player's handler and reports the VideoView's
 * current position and duration. A tick while the video is not playing reports nothing.
 */
package io.privonor.wave

import io.privonor.wave.ui.vast.ui.VastVideoPlayer
import java.util.TimerTask

internal class VastVideoProgressTask(val player: VastVideoPlayer) : TimerTask() {

    override fun run() {
        // With no handler the tick is skipped, and the task keeps running.
        player.handler?.post(Runnable {
            try {
                if (player.videoView.isPlaying) {
                    val progress: AdResult.Progress =
                        AdResult.Progress(
                            current = player.videoView.currentPosition,
                            duration = player.videoView.duration
                        )
                    player.resultCallback?.onResult(progress)
                }
            } catch (exp: Exception) {
                Logger.logError("Layout timer error: $exp")
                // Any exception while reading or reporting ends all further ticks.
                cancel()
            }
        })
    }
}
