/*
 * Loads and shows Meta interstitials for Wave mediation, keeping one ad per caller-supplied id.
 * loadAd builds an ad with the bid payload and a per-load listener, and only the success callback
 * stores the ad and listener under the id. showAd looks both up, attaches the show listener and
 * schedules show() through uiExecutor. release drops both entries.
 */
package io.privonor.wave.mediation.adapter.meta.interstitial

import android.app.Activity
import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.InterstitialAd
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.mediation.adapter.InterstitialAdapter
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

/**
 * Meta Audience Network interstitial adapter.
 *
 * Keeps in-memory maps of loaded ads and their listeners keyed by ad id. Loads ads with
 * the bid response payload and forwards load / play events to the Wave SDK.
 */
class MetaInterstitialAdapter(
    private val context: Context
) : InterstitialAdapter() {
    /**
     * Holds only ads whose load succeeded, so an id that failed or is still loading has no entry.
     */
    private val adMap = mutableMapOf<String, InterstitialAd>()
    private val listenerMap = mutableMapOf<String, InterstitialListener>()

    /**
     * Example: after release("a") there is no entry for "a", so the elvis returns false.
     */
    override fun isAdAvailable(
        id: String
    ): Boolean = adMap[id]?.isAdLoaded ?: false

    override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.Interstitial,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading
    ) {
        val ad = InterstitialAd(context, config.adNetworkPlacementId)
        // The anonymous listener captures id, ad and listener, so each load gets its own instance.
        // A later successful load under the same id overwrites both map entries.
        val adLoadConfigWithListener = ad.buildLoadAdConfig().withAdListener(object : InterstitialListener(listener) {
            override fun onAdLoaded(p0: Ad?) = cpuExecutor {
                adMap[id] = ad
                listenerMap[id] = this
                listener.onAdLoaded()
            }
        }).withBid(config.bidResponsePayload).build()
        ad.loadAd(adLoadConfigWithListener)
    }

    override fun release(id: String) {
        adMap.remove(id)
        // Detaching the show listener makes further SDK callbacks for this ad reach no Wave
        // listener.
        listenerMap.remove(id)?.showListener = null
    }

    override fun showAd(
        id: String,
        activity: Activity,
        listener: MediationAdStateListener.Interstitial
    ) {
        val ad = adMap[id]
        if (ad != null) {
            // The show listener is attached before show() is scheduled, so the display and click
            // callbacks that follow can find it.
            listenerMap[id]?.showListener = listener
            uiExecutor {
                ad.show()
            }
        } else {
            // Reported synchronously to the caller, without cpuExecutor.
            listener.onAdShowFailed(AdapterAdShowFailureException.AdNotAvailable("Meta Interstitial ad hasn't been loaded yet!"))
        }
    }
}
