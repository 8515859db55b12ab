package io.privonor.wave.sdk

/**
 * Receives the outcome of an interstitial or rewarded ad load, on the main thread.
 */
interface PrivonorAdListener {
    /** The ad for [placementId] is loaded and ready to show. */
    fun onComplete(placementId: String)

    /** The load failed. */
    fun onError(exception: Exception)
}
