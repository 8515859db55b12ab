/*
 * Forwards callbacks from the Meta Audience Network banner ad to the adapter, always paired with
 * the one ad response it was created for.
 */
package io.privonor.wave

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener

internal class MetaBannerAdListener(
    private val adapter: MetaAdapter,
    private val cacheableAdResponse: CacheableAdResponse
) : AdListener {

    override fun onError(ad: Ad?, adError: AdError?) {
        // When adError is null, toString turns both fields into the text "null" instead of leaving
        // them empty.
        val dspAdapterError = AdapterLoadError(
            errorCode = adError?.errorCode.toString(),
            errorMessage = adError?.errorMessage.toString(),
            null,
        )
        val adapterException = PrivonorException("Meta Banner Ad Error", dspAdapterError)
        adapter.handleLoadError(cacheableAdResponse, adapterException, adapter.buildErrorParams(dspAdapterError))

    }

    override fun onAdLoaded(ad: Ad?) {
        // A successful load is handed to the adapter as completion for this ad response.
        adapter.handleCompletion(cacheableAdResponse)
    }

    override fun onAdClicked(ad: Ad?) {
        // Each click is tracked against the same response.
        adapter.trackClick(cacheableAdResponse)
    }

    /**
     * Banners are started by MetaAdapter.onBannerAdShown once shown, so the impression starts only
     * other placement types.
     */
    override fun onLoggingImpression(ad: Ad?) {
        adapter.handleStartNonBanner(cacheableAdResponse)
    }
}
