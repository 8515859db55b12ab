/*
 * Loads and plays Vungle rewarded ads keyed by mediation id, keeping each loaded ad and its
 * listener in two maps. loadAd creates the ad with a listener subclass. Only a successful load,
 * handled on cpuExecutor, stores both entries and notifies the caller, so an ad that fails to load
 * never enters the maps. showAd needs a prior successful load: it attaches the show listener to
 * the stored listener, then plays on uiExecutor. release drops both entries.
 */
package io.privonor.wave.mediation.adapter.vungle.rewarded

import android.app.Activity
import android.content.Context
import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.mediation.adapter.VideoRewardedAdapter
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

internal class VungleRewardedAdapter(
    private val context: Context,
) : VideoRewardedAdapter() {

    private val adMap: MutableMap<String, RewardedAd> = mutableMapOf()
    private val listenerMap: MutableMap<String, RewardedListener> = mutableMapOf()
    override fun isAdAvailable(id: String): Boolean {
        // Both an unknown id and a stored ad that can no longer play return false.
        return adMap[id]?.canPlayAd() ?: false
    }

    override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.VideoRewarded,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading,
    ) {
        val ad = RewardedAd(
            context,
            config.adNetworkPlacementId
        )
        ad.adListener = object : RewardedListener(listener) {
            override fun onAdLoaded(baseAd: BaseAd) {
                // Keeps a reference to this listener object so it can be stored next to its ad.
                val rewardedListener = this
                cpuExecutor {
                    // Maps are only written here, after a successful load; loading the same id
                    // again replaces the earlier ad and listener.
                    adMap[id] = ad
                    listenerMap[id] = rewardedListener
                    listener.onAdLoaded()
                }
            }
        }
        // The bid payload goes to the SDK, and the result comes back only through the listener
        // callbacks.
        ad.load(config.bidResponsePayload)
    }

    override fun release(id: String) {
        adMap.remove(id)
        listenerMap.remove(id)
    }

    override fun showAd(
        id: String,
        activity: Activity,
        listener: MediationAdStateListener.VideoRewarded,
    ) {
        val ad = adMap[id]
        if (ad != null) {
            if (ad.canPlayAd()) {
                // Set before play so that impression, reward and close events find a listener.
                listenerMap[id]?.showListener = listener
                uiExecutor { ad.play(activity) }
            } else {
                // Reported at once on the caller's thread, unlike SDK events, which pass through
                // cpuExecutor.
                listener.onAdShowFailed(
                    AdapterAdShowFailureException("Vungle ad can't be played")
                )
            }
        } else {
            // Reached when the id never loaded, failed to load, or was released.
            listener.onAdShowFailed(
                AdapterAdShowFailureException.AdNotAvailable("Vungle ad is not available")
            )
        }
    }
}
