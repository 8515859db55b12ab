/*
 * Adapts a bid-based rewarded-video handler to the mediation load and show contract. loadAd loads
 * a handler from the bid payload and stores it in ads only once RewardedListener reports success.
 * isAdAvailable, showAd and release all work from that map, so a load must succeed for an id
 * before it can be shown. Listener events are posted through cpuExecutor.
 */
package io.privonor.wave.mediation.adapter.mintegral.rewarded

import android.app.Activity
import android.content.Context

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.mediation.adapter.VideoRewardedAdapter
import io.privonor.wave.mediation.adapter.mintegral.Constants
import io.privonor.wave.threading.cpuExecutor

internal class MintegralRewardedAdapter(private val context: Context) : VideoRewardedAdapter() {

    /**
     * Handlers keyed by the caller's ad id. An entry exists only after a successful load, and a
     * later successful load for the same id replaces it.
     */
    private val ads = mutableMapOf<String, MBBidRewardVideoHandler>()

    override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.VideoRewarded,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading
    ) {
        // Without a unit id in extras, no handler is created and the failure is reported
        // synchronously on the calling thread.
        val unitId = config.extras["extra-unit-Id"] as String?
        if (unitId != null) {
            val handler = MBBidRewardVideoHandler(context, config.adNetworkPlacementId, unitId)
            // Only the exact strings "true" or "false" give a value. "TRUE" or a missing key
            // yields null, which makes RewardedListener wait for the video load.
            val isCache = (config.extras["extra-ad-response-is-cached"] as String?)?.toBooleanStrictOrNull()
            handler.setRewardVideoListener(object : RewardedListener(isCache) {
                override fun onLoadSuccess() {
                    ads[id] = handler
                    listener.onAdLoaded()
                }

                override fun onVideoLoadFail(ids: MBridgeIds?, error: String?) {
                    cpuExecutor { listener.onAdLoadFailed(AdapterAdLoadFailureException(error ?: "")) }
                }
            })
            handler.loadFromBid(config.bidResponsePayload)
        } else {
            listener.onAdLoadFailed(AdapterAdLoadFailureException.InvalidConfig(Constants.NO_UNIT_ID_LOAD_ERROR_MESSAGE))
        }
    }

    override fun showAd(
        id: String,
        activity: Activity,
        listener: MediationAdStateListener.VideoRewarded
    ) {
        ads[id]?.let {
            if (it.isBidReady) {
                // This replaces the load-time listener. It has no cache flag, so any load callback
                // arriving now ends in the empty default onLoadSuccess.
                it.setRewardVideoListener(object : RewardedListener() {

                    override fun onShowFail(ids: MBridgeIds?, errorMessage: String?) {
                        cpuExecutor { listener.onAdShowFailed(AdapterAdShowFailureException(errorMessage ?: "")) }
                    }

                    override fun onAdShow(ids: MBridgeIds?) {
                        cpuExecutor { listener.onAdShown() }
                    }

                    override fun onVideoAdClicked(ids: MBridgeIds?) {
                        cpuExecutor { listener.onAdClicked() }
                    }

                    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                        cpuExecutor {
                            // The reward is reported only when rewardInfo shows a complete view,
                            // and always before onAdClosed in the same task.
                            if (rewardInfo?.isCompleteView == true) listener.onUserRewarded()
                            listener.onAdClosed()
                        }
                    }
                })
                it.showFromBid()
            } else {
                // A stored handler whose bid is no longer ready fails with a not-ready message. An
                // unknown id fails with AdNotAvailable instead.
                listener.onAdShowFailed(AdapterAdShowFailureException(Constants.AD_NOT_READY_ERROR_MESSAGE))
            }
        } ?: run {
            listener.onAdShowFailed(AdapterAdShowFailureException.AdNotAvailable())
        }
    }

    override fun release(id: String) {
        // Only forgets the handler; nothing is called on it.
        ads.remove(id)
    }

    /**
     * False both for unknown ids and for loaded handlers whose bid is no longer ready.
     */
    override fun isAdAvailable(id: String) = ads[id]?.isBidReady ?: false

}
