/*
 * Turns each AdResult sent to this callback into a change on the host ad view. Empty results
 * schedule a close update, failures go to the view model's error report, progress moves the
 * playback timestamp and the progress bar, and success picks the mute button icon.
 */
package io.privonor.wave

internal class AdStatusListener(private val host: VastAdView): ResultCallback {
    override fun onResult(result: AdResult) {
        when (result) {
            is AdResult.Empty -> {
                host.scheduleCloseUpdate()
            }
            is AdResult.Failure -> {
                val adController = host.viewModel
                // The cached ad's response is attached when an ad is cached; otherwise null is
                // passed.
                adController.reportError(
                    "ERROR_SHOW_AD",
                    result.exception,
                    adController.getCachedAd()?.adResponse
                )
            }
            is AdResult.Progress -> {
                val mraidView: MraidUiView = host
                val currentPos = result.current
                val duration = result.duration
                mraidView.viewModel.stateHandler.timestamp = currentPos.toLong()
                // Update the progress bar
                mraidView.binding.progressBar.apply {
                    // Secondary progress is pinned to the duration, so only the primary bar moves;
                    // with current 5000 of duration 15000 the bar is a third filled.
                    max = duration
                    secondaryProgress = duration
                    progress = currentPos
                }
            }
            is AdResult.Success -> {
                val mraidView: MraidUiView = host
                with(mraidView.binding.mute) {
                    val icon = when(!result.value) {
                        true -> R.drawable.privonor_btn_mute_24
                        else -> R.drawable.privonor_btn_unmute_white
                    }
                    setImageResource(icon)
                }
            }
            else -> {
                // no-op
            }
        }
    }
}
