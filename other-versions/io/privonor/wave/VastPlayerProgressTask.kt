/*
 * A timer task that reports VastPlayer playback progress to its result callback. Each tick posts
 * from the timer thread to the player's handler, and the MediaPlayer is read there.
 */
package io.privonor.wave

import android.media.MediaPlayer
import io.privonor.wave.ui.vast.VastPlayer
import java.util.TimerTask

class VastPlayerProgressTask(val player: VastPlayer) : TimerTask() {

    override fun run() {
        // Once the player has no MediaPlayer, the task cancels itself and no later tick runs.
        if (player.mediaPlayer == null) {
            cancel()
            return
        }
        player.handler?.post(Runnable {
            try {
                val mediaPlayer: MediaPlayer? = player.mediaPlayer?.takeIf { it.isPlaying }
                if (mediaPlayer != null) {
                    val progress: AdResult.Progress =
                        AdResult.Progress(
                            current = mediaPlayer.currentPosition,
                            duration = mediaPlayer.duration
                        )
                    player.resultCallback?.onResult(progress)
                }
            } catch (exp: Exception) {
                Logger.logError("Layout timer error: $exp")
                cancel()
            }
        })
    }
}
