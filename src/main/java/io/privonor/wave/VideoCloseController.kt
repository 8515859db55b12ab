/*
 * Controls an ad's close and skip buttons and the countdown shown before them. setCallback starts
 * a repeating timer that adds to the shared elapsedMillis counter and invokes a callback each
 * tick. startAfter takes an elapsed time and shows the countdown until a threshold is reached;
 * after that it cancels the timer and reveals the fitting icon through updateCloseIcon. stop
 * cancels the timer, so a later setCallback can start a new one.
 */
package io.privonor.wave

import java.util.Timer
import java.util.TimerTask

internal class VideoCloseController(
    private val binding: MraidViewBinding,
    private val viewModel: ViewModelAdController
) : Scheduler {
    private var timer: Timer? = null

    override fun setCallback(callback: () -> Unit) {
        // No timer is started while the active state is a video's MainViewState, so a rewarded
        // video cannot be skipped. A rewarded MRAID ad counts down to its close button.
        if (viewModel.stateHandler.isRewarded && viewModel.stateHandler.viewState == MainViewState(CreativeFormat.VAST)) return
        // Only one timer runs at a time; a second call while one is active does nothing.
        if (timer == null) {
            timer = Timer()
            // Starts immediately and fires every 100 ms on the Timer's own background thread, so
            // the callback runs off the main thread.
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // Adds 100 per tick to match the 100 ms period, so elapsedMillis tracks elapsed
                    // milliseconds.
                    viewModel.stateHandler.elapsedMillis.addAndGet(100)
                    callback.invoke()
                }
            }, 0, 100)
        }
    }

    fun updateCloseIcon() {
        val state = viewModel.stateHandler.viewState
        val closeIcon = when (state) {
            is MainViewState -> {
                when (state.viewType) {
                    CreativeFormat.MRAID -> binding.close
                    CreativeFormat.VAST -> {
                        // A VAST ad shows the skip button while its ad manager is ready or
                        // showing, and the plain close button otherwise.
                        if (viewModel.adManager.isReady() || viewModel.adManager.isShowing) {
                            binding.skipVideo
                        } else {
                            binding.close
                        }
                    }

                    CreativeFormat.UNKNOWN -> binding.close
                }
            }

            InstallPromptState,
            FinishedState,
            EndCardState -> binding.close
        }

        closeIcon.makeVisible()
        closeIcon.isEnabled = true
        closeIcon.post {
            // Posted, so the location is read on a later main-thread pass, after the icon was made
            // visible.
            val loc = closeIcon.screenLocation
            viewModel.stateHandler.startTouch.set(loc)
        }
    }

    override fun stop() {
        timer?.cancel()
        timer = null
    }

    override fun startAfter(millis: Long) {
        // A MainViewState waits 10,000 ms and other states wait 5,000 ms. For example, 4,000 ms in
        // a MainViewState shows the countdown at 4,000 of 10,000, while 12,000 ms reveals the
        // close icon.
        val closeAfter = if (viewModel.stateHandler.viewState is MainViewState) 10_000 else 5_000
        if (millis <= closeAfter) {
            setCloseButtonsVisible(false)
            binding.countdownClose.apply {
                makeVisible()
                updateProgress(millis.toInt(), closeAfter, text = "")
            }
        } else {
            timer?.cancel()
            timer = null
            setCloseButtonsVisible(true)
            updateCloseIcon()
        }
    }

    fun setCloseButtonsVisible(value: Boolean) {
        // Both buttons are hidden in either case, and true also hides the countdown; in
        // startAfter, updateCloseIcon then shows the one icon that fits.
        binding.close.hide()
        binding.skipVideo.hide()
        if (value) {
            binding.countdownClose.hide()
        }
    }
}
