package io.privonor.wave.sdk

/**
 * Receives the display events of an interstitial ad, on the main thread.
 */
interface PrivonorAdShowListener {
    /** The ad is on screen. */
    fun onAdShown()

    /** The ad was closed. */
    fun onAdClosed()

    /** The ad could not be shown. */
    fun onError(exception: Exception)

    /** The loaded ad expired before it was shown. */
    fun onAdExpired()
}
