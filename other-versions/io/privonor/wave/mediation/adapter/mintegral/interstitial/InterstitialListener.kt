/*
 * Turns Mintegral interstitial callbacks into one onLoadSuccess hook, using the isCached flag to
 * pick which SDK event counts as loaded. Every other callback gets an empty default, so subclasses
 * override only what they need.
 */
package io.privonor.wave.mediation.adapter.mintegral.interstitial

import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import io.privonor.wave.threading.cpuExecutor

@Suppress("EmptyMethod")
open class InterstitialListener(private val isCached: Boolean? = null) :
    NewInterstitialListener {

    /**
     * Reports a successful load unless the ad response is known to be cached.
     */
    final override fun onResourceLoadSuccess(ids: MBridgeIds?) {
        cpuExecutor {
            // A null or false flag reports success on resource load. With isCached = true this
            // step is skipped and success waits for onLoadCampaignSuccess, so each load reports
            // success once.
            isCached
                ?.let { if (!it) onLoadSuccess() }
                ?: onLoadSuccess()
        }
    }

    /**
     * Reports a successful load only when the ad response is known to be cached.
     */
    final override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
        cpuExecutor {
            // A null or false flag does nothing here, because onResourceLoadSuccess already
            // reported those cases.
            isCached
                ?.takeIf { it }
                ?.also { onLoadSuccess() }
        }
    }

    open fun onLoadSuccess() = Unit

    override fun onResourceLoadFail(ids: MBridgeIds?, errorMsg: String?) = Unit

    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) = Unit

    /**
     * These final no-op overrides cannot be replaced by subclasses, so these events are always
     * ignored.
     */
    final override fun onEndcardShow(ids: MBridgeIds?) = Unit

    override fun onAdShow(ids: MBridgeIds?) = Unit

    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) = Unit

    final override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) = Unit

    override fun onAdClicked(ids: MBridgeIds?) = Unit

    final override fun onVideoComplete(ids: MBridgeIds?) = Unit
}
