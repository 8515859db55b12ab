/*
 * Forwards Meta interstitial callbacks to a MetaAdapter for one CacheableAdResponse. Load,
 * display, dismissal and click events call the adapter's completion, start, close and click
 * handlers. Errors become an AdapterLoadError inside an AdapterException, and impressions are only
 * logged.
 */
package io.privonor.wave

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener

@Suppress("DEPRECATION")
internal class MetaInterstitialListener(
    private val adapter: MetaAdapter,
    private val cacheableAdResponse: CacheableAdResponse
) : InterstitialAdListener {
    override fun onInterstitialDisplayed(ad: Ad?) {
       adapter.handleStartNonBanner(cacheableAdResponse)
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        adapter.handleClose(cacheableAdResponse)
    }

    override fun onError(ad: Ad?, adError: AdError?) {
        // A null adError gives the string "null" for both code and message, because toString on a
        // null receiver returns "null".
        AdapterLoadError(adError?.errorCode.toString(), adError?.errorMessage.toString()).let {
            adapter.handleLoadError(cacheableAdResponse, AdapterException("Meta INT Ad Error", it), adapter.buildErrorParams(it))
        }
    }

    override fun onAdLoaded(ad: Ad?) {
        adapter.handleCompletion(cacheableAdResponse)
    }

    override fun onAdClicked(ad: Ad?) {
        adapter.trackClick(cacheableAdResponse)
    }

    override fun onLoggingImpression(ad: Ad?) {
        Logger.logInfo("MetaInterstitialListener#onLoggingImpression: $ad")
    }
}
