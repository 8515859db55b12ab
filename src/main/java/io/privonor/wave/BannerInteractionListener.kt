/*
 * Forwards Pangle banner clicks, dismissals and shows to the adapter, always passing the same
 * cached response given at construction.
 */
package io.privonor.wave

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener

internal class BannerInteractionListener(
    private val adapter: PangleAdapter,
    private val cacheableAdResponse: CacheableAdResponse
) : PAGBannerAdInteractionListener {
    override fun onAdClicked() {
        adapter.trackClick(cacheableAdResponse)
    }

    override fun onAdDismissed() {
        adapter.onAdClosed(cacheableAdResponse)
    }

    override fun onAdShowed() {
        adapter.onAdStarted(cacheableAdResponse)
    }
}
