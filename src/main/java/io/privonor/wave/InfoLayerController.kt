/*
 * Drives the ad's info overlay: the info button hands the info layout to the listener,
 * setInteractive whitens it and halts video and timer, and setVisible moves it into the ad
 * container, tints it by MRAID visibility and re-arms the view timer.
 */
package io.privonor.wave

import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout

internal class InfoLayerController(
    private val binding: MraidViewBinding,
    private val viewModel: ViewModelAdController,
    private val mraidEngine: MraidEngine,
    private val viewTimer: Scheduler,
    private val executor: ExecutorManager
) : AdFrameView {

    override fun setFrameListener(onInfoClick: (FrameLayout) -> Unit) {
        binding.infoButton.setOnClickListener {
            onInfoClick.invoke(binding.infoLayout)
        }
    }

    override fun setInteractive(interactive: Boolean) {
        binding.infoLayout.setBackgroundColor(Color.WHITE)
        binding.videoPlayer2.videoView.pause()
        viewTimer.stop()
    }

    override fun setVisible(visible: Boolean) {
        // Move the info layout into the ad container and set its background color
        (binding.infoLayout.parent as ViewGroup).removeView(binding.infoLayout)
        val color = if (mraidEngine.isVisible) Color.WHITE else Color.BLACK
        binding.adContainer.addView(binding.infoLayout)
        binding.infoLayout.setBackgroundColor(color)
        if (visible) {
            (viewModel.stateHandler.viewState as? MainViewState)?.takeIf { it.viewType == CreativeFormat.VAST }?.also {
                binding.videoPlayer2.startPosition = viewModel.stateHandler.timestamp.toInt()
            }
            // The timer callback restarts the timer on the main thread, passing the elapsed
            // milliseconds held by the state handler.
            viewTimer.setCallback {
                executor.submitToMainThread {
                    viewTimer.startAfter(viewModel.stateHandler.elapsedMillis.get())
                }
            }
        }
    }

}
