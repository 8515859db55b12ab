/*
 * Bridges Pangle rewarded video ads into the mediation layer's VideoRewardedAdapter contract.
 * loadAd sends the bid payload to Pangle, and on success caches the returned ad in adMap under the
 * caller's id before notifying the load listener on the CPU executor. showAd looks up that cached
 * ad, attaches a listener that relays Pangle's interaction events on the CPU executor, then shows
 * the ad on the UI executor. An id must be loaded before it is shown, and release forgets it.
 */
package io.privonor.wave.mediation.adapter.pangle.rewarded

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.mediation.adapter.VideoRewardedAdapter
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

internal class PangleRewardedAdapter : VideoRewardedAdapter() {

    /**
     * Keyed by the mediation id, so a second successful load for the same id replaces the earlier
     * ad; entries stay after showing until release removes them.
     */
    private val adMap = mutableMapOf<String, PAGRewardedAd>()

    override fun isAdAvailable(id: String): Boolean =
        adMap.containsKey(id)

    override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.VideoRewarded,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading
    ) {
        // Pangle uses PAGRewardedAd to load reward-based video ads.
        val request = PAGRewardedRequest()
        // Pass the bid response payload along with the request
        request.adString = config.bidResponsePayload
        val rewardedListener = object : PAGRewardedAdLoadListener {
            override fun onAdLoaded(ad: PAGRewardedAd) {
                // The ad is stored before onAdLoaded runs in the same block, so a showAd triggered
                // from that callback already finds it.
                cpuExecutor {
                    adMap[id] = ad
                    listener.onAdLoaded()
                }
            }

            override fun onError(code: Int, message: String?) {
                cpuExecutor {
                    // A null message becomes an empty string, while Pangle's error code is passed
                    // through unchanged.
                    listener.onAdLoadFailed(AdapterAdLoadFailureException(message ?: "", code = code))
                }
            }

        }
        PAGRewardedAd.loadAd(config.adNetworkPlacementId, request, rewardedListener)
    }

    override fun release(id: String) {
        // Afterwards isAdAvailable returns false and showAd reports AdNotAvailable for this id
        // until it is loaded again.
        adMap.remove(id)
    }

    override fun showAd(id: String, activity: Activity, listener: MediationAdStateListener.VideoRewarded) {
        val ad = adMap[id]

        if (ad == null) {
            listener.onAdShowFailed(AdapterAdShowFailureException.AdNotAvailable("Pangle hasn't loaded an ad yet"))
        } else {
            ad.setAdInteractionListener(object : PAGRewardedAdInteractionListener {
                override fun onAdClicked() {
                    cpuExecutor {
                        listener.onAdClicked()
                    }
                }

                override fun onAdDismissed() {
                    cpuExecutor {
                        listener.onAdClosed()
                    }
                }

                override fun onAdShowed() {
                    cpuExecutor {
                        listener.onAdShown()
                    }
                }

                override fun onUserEarnedReward(item: PAGRewardItem?) {
                    cpuExecutor {
                        listener.onUserRewarded()
                    }
                }

                override fun onUserEarnedRewardFail(code: Int, message: String?) {
                    // Reward failures are not forwarded to the listener
                    cpuExecutor {
                    }
                }

            })
            // The interaction listener is set before show is queued, so the shown, click and
            // reward events reach the mediation listener.
            uiExecutor {
                ad.show(activity)
            }
        }
    }
}
