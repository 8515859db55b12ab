/*
 * Loads and shows Mintegral bidding interstitials for the mediation layer. loadAd builds a handler
 * from the placement id, the unit id in extras and the bid payload, and stores it under the
 * mediation id only once the load listener reports success. isAdAvailable and showAd look that
 * handler up. showAd attaches a listener that forwards show-time events, then starts playback.
 * release drops the stored handler.
 */
package io.privonor.wave.mediation.adapter.mintegral.interstitial

import android.app.Activity
import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBBidInterstitialVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.mediation.adapter.InterstitialAdapter
import io.privonor.wave.mediation.adapter.mintegral.Constants
import io.privonor.wave.threading.cpuExecutor
import kotlin.text.toBooleanStrictOrNull

class MintegralInterstitialAdapter(private val context: Context) : InterstitialAdapter() {

    /**
     * Keyed by the mediation id, so a later successful load for the same id replaces the earlier
     * handler.
     */
    private val ads = mutableMapOf<String, MBBidInterstitialVideoHandler>()

    /**
     * An unknown id yields false, as does a stored handler whose bid is not ready.
     */
    override fun isAdAvailable(id: String): Boolean = ads[id]?.isBidReady ?: false

    override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.Interstitial,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading
    ) {
        val unitId = config.extras["extra-unit-Id"] as String?

        if (unitId != null) {
            val mbridgeNewInterstitialHandler =
                MBBidInterstitialVideoHandler(context, config.adNetworkPlacementId, unitId)
            // Only the exact text true or false parses. A missing or different value becomes null,
            // which makes the listener treat resource-load success as the load signal.
            val isCached =
                (config.extras["extra-ad-response-is-cached"] as String?)?.toBooleanStrictOrNull()
            mbridgeNewInterstitialHandler.setInterstitialVideoListener(object :
                InterstitialListener(isCached) {
                override fun onLoadSuccess() {
                    // The handler is stored only here, so a failed or pending load leaves
                    // isAdAvailable false for this id.
                    ads[id] = mbridgeNewInterstitialHandler
                    listener.onAdLoaded()
                }

                override fun onResourceLoadFail(ids: MBridgeIds?, errorMsg: String?) {
                    cpuExecutor {
                        // A null SDK message is passed on as an empty string.
                        listener.onAdLoadFailed(
                            AdapterAdLoadFailureException(
                                errorMsg ?: ""
                            )
                        )
                    }
                }
            })
            // The listener is attached before loading starts, so its callbacks are in place for
            // this load.
            mbridgeNewInterstitialHandler.loadFromBid(config.bidResponsePayload)
        } else {
            listener.onAdLoadFailed(
                AdapterAdLoadFailureException.InvalidConfig(Constants.NO_UNIT_ID_LOAD_ERROR_MESSAGE)
            )
        }
    }

    override fun release(id: String) {
        // Only forgets the handler; nothing is called on the handler itself.
        ads.remove(id)
    }

    override fun showAd(
        id: String,
        activity: Activity,
        listener: MediationAdStateListener.Interstitial
    ) {
        ads[id]?.also { mbridgeNewInterstitialHandler ->
            if (mbridgeNewInterstitialHandler.isBidReady) {
                // Replaces the load-time listener. This base instance has a null isCached, and its
                // onLoadSuccess stays a no-op.
                mbridgeNewInterstitialHandler.setInterstitialVideoListener(object :
                    InterstitialListener() {
                    override fun onAdShow(ids: MBridgeIds?) {
                        cpuExecutor { listener.onAdShown() }
                    }

                    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                        cpuExecutor { listener.onAdClosed() }
                    }

                    override fun onAdClicked(ids: MBridgeIds?) {
                        cpuExecutor { listener.onAdClicked() }
                    }

                    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
                        cpuExecutor {
                            listener.onAdShowFailed(
                                AdapterAdShowFailureException(errorMsg ?: "")
                            )
                        }
                    }
                })
                mbridgeNewInterstitialHandler.showFromBid()
            } else {
                // A stored handler whose bid is not ready reports the not-ready message. An id
                // with no stored handler falls through to the AdNotAvailable failure below.
                listener.onAdShowFailed(
                    AdapterAdShowFailureException(
                        Constants.AD_NOT_READY_ERROR_MESSAGE
                    )
                )
            }
        } ?: listener.onAdShowFailed(AdapterAdShowFailureException.AdNotAvailable())
    }
}
