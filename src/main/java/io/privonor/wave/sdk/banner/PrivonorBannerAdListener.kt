/*
 * Callbacks reporting a banner ad's load, failure, display and dismissal.
 */
package io.privonor.wave.sdk.banner

interface PrivonorBannerAdListener {
    fun onBannerAdLoaded()
    fun onBannerAdLoadFailed(exception: Exception)
    fun onBannerAdShown()
    fun onBannerAdDismissed()
}
