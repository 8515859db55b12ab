/*
 * Loads and shows Meta rewarded videos for Wave mediation, with one ad per caller-supplied id.
 * loadAd creates the ad, attaches a per-load RewardedListener and the bid payload, and records the
 * ad and listener only once the load succeeds. showAd attaches the VideoRewarded listener to the
 * stored listener and calls show() through uiExecutor. release removes both entries.
 */
package io.privonor.wave.mediation.adapter.meta.rewarded

import android.app.Activity
import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.RewardedVideoAd
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.mediation.adapter.VideoRewardedAdapter
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

/**
 * Meta Audience Network rewarded-video adapter.
 *
 * Keeps in-memory maps of loaded rewarded-video ads and their listeners keyed by ad id.
 * Loads ads with the bid response payload and forwards load / play events to the Wave SDK.
 */
class MetaRewardedAdapter(
    private val context: Context
) : VideoRewardedAdapter() {
    /**
     * Both maps are filled only from onAdLoaded, so they always gain entries for an id together.
     */
    private val adMap = mutableMapOf<String, RewardedVideoAd>()
    private val listenerMap = mutableMapOf<String, RewardedListener>()

    /**
     * False for unknown or released ids and for a stored ad whose isAdLoaded flag is false.
     */
    override fun isAdAvailable(
        id: String
    ): Boolean = adMap[id]?.isAdLoaded ?: false

    override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.VideoRewarded,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading
    ) {
        val ad = RewardedVideoAd(context, config.adNetworkPlacementId)
        // Each load gets a fresh listener that captures this id and ad; reloading an id replaces
        // the earlier entries only on success.
        val adLoadConfigWithListener = ad.buildLoadAdConfig().withAdListener(object : RewardedListener(listener) {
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
        // Clearing showListener stops reward and close events from a released ad from reaching the
        // Wave listener.
        listenerMap.remove(id)?.showListener = null
    }

    override fun showAd(
        id: String,
        activity: Activity,
        listener: MediationAdStateListener.VideoRewarded
    ) {
        val ad = adMap[id]
        if (ad != null) {
            // Must run before show() so impression, completion and close callbacks reach this
            // listener.
            listenerMap[id]?.showListener = listener
            uiExecutor {
                ad.show()
            }
        } else {
            // A missing entry also covers ids whose load failed, because failures store nothing.
            listener.onAdShowFailed(AdapterAdShowFailureException.AdNotAvailable("Meta Rewarded ad hasn't been loaded yet!"))
        }
    }
}
