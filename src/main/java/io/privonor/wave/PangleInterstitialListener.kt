/*
 * Forwards Pangle interstitial events to the adapter: dismissal closes the ad, a click is tracked
 * and showing starts it. Each call passes the cached ad response given at construction.
 */
package io.privonor.wave

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener

internal class PangleInterstitialListener(
    private val adapter: PangleAdapter,
    private val cacheableAdResponse: CacheableAdResponse
) : PAGInterstitialAdInteractionListener {
    override fun onAdDismissed() {
        adapter.onAdClosed(cacheableAdResponse = cacheableAdResponse)
    }

    override fun onAdClicked() {
        adapter.trackClick(cacheableAdResponse = cacheableAdResponse)
    }

    override fun onAdShowed() {
        adapter.onAdStarted(cacheableAdResponse = cacheableAdResponse)
    }
}
