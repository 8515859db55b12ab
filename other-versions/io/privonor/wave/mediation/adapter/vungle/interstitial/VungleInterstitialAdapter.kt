/*
 * Loads and shows Vungle interstitials, keyed by a caller-supplied id. loadAd creates an ad whose
 * listener, on success, stores both the ad and itself under the id on the cpu executor, then
 * reports loaded. showAd looks both up, attaches the show listener to the stored listener, and
 * plays the ad on the UI executor. release drops both entries, and a failed load never adds any.
 */
package io.privonor.wave.mediation.adapter.vungle.interstitial

import android.app.Activity
import android.content.Context

import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd

import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.mediation.adapter.InterstitialAdapter
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

internal class VungleInterstitialAdapter(private val context: Context) : InterstitialAdapter() {

    /**
     * Entries are written only from onAdLoaded; a later successful load under the same id replaces
     * the earlier ad.
     */
    private val adMap = mutableMapOf<String, InterstitialAd>()
    /**
     * Kept beside adMap so that showAd can reach the listener already registered with the ad.
     */
    private val listenerMap = mutableMapOf<String, InterstitialListener>()

    override fun isAdAvailable(id: String): Boolean {
        // False both when no ad is stored for the id and when the stored ad reports it cannot
        // play.
        return adMap[id]?.canPlayAd() == true
    }

    override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.Interstitial,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading
    ) {

        val ad = InterstitialAd(
            context,
            config.adNetworkPlacementId
        )

        // Inside this object, this is the listener itself, which is why it can be stored in
        // listenerMap.
        ad.adListener = object : InterstitialListener(listener) {
            override fun onAdLoaded(baseAd: BaseAd) {
                cpuExecutor {
                    adMap[id] = ad
                    listenerMap[id] = this
                    listener.onAdLoaded()
                }
            }
        }

        ad.load(config.bidResponsePayload)
    }

    override fun release(id: String) {
        adMap.remove(id)
        listenerMap.remove(id)
    }

    override fun showAd(
        id: String,
        activity: Activity,
        listener: MediationAdStateListener.Interstitial
    ) {
        val ad = adMap[id]
        if (ad != null) {
            if (ad.canPlayAd()) {
                // Set before play so that events from this playback reach the new listener.
                listenerMap[id]?.showListener = listener
                // Only playback is posted to the UI executor; both failure branches report
                // straight away on the calling thread.
                uiExecutor {
                    ad.play(activity)
                }
            } else {
                listener.onAdShowFailed(AdapterAdShowFailureException("Vungle Ad can not be played"))
            }
        } else {
            listener.onAdShowFailed(AdapterAdShowFailureException.AdNotAvailable())
        }
    }
}
