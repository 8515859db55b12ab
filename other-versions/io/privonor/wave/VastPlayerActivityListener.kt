/*
 * Turns AdResult events into updates on a VastPlayerActivity. A failure is reported through the
 * activity's view model together with its ad response. Success switches the mute button icon, and
 * Size syncs the view model's duration and the progress bar. Empty finishes the ad.
 */
package io.privonor.wave

import io.privonor.wave.ui.vast.ui.VastPlayerActivity

/**
 *    Listen to the player events that are emitted and delegate commands to the [VastPlayerActivity].
 */
@Suppress("DEPRECATION")
internal class VastPlayerActivityListener(private val activity: VastPlayerActivity) : ResultCallback {
    override fun onResult(status: AdResult) {
        when (status) {
            is AdResult.Failure -> {
                activity.viewModel().let { viewModel ->
                    viewModel.reportError("ERROR_SHOW_AD", status.exception, viewModel.adResponse)
                }
            }
            is AdResult.Success -> {
                activity.binding().muteButton.setImageResource(
                    if (status.muted) {
                        R.drawable.privonor_btn_mute_24
                    } else {
                        R.drawable.privonor_btn_unmute_white
                    }
                )
            }
            is AdResult.Size -> {
                activity.viewModel().duration = status.progress
                activity.binding().progressBar.max = status.max
                // Secondary progress is set to max, so the whole bar shows as loaded while
                // progress marks playback.
                activity.binding().progressBar.secondaryProgress = status.max
                activity.binding().progressBar.progress = status.progress
            }
            is AdResult.Empty -> activity.finishAd()
        }
    }
}
