package io.privonor.wave.mediation.adapter.mintegral.interstitial

import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import io.privonor.wave.threading.cpuExecutor

/**
 * Open with no-op defaults, so subclasses override only the callbacks they need; the load-success
 * hooks are final and route through onLoadSuccess.
 */
@Suppress("EmptyMethod")
open class InterstitialListener(private val isCached: Boolean? = null) :
    NewInterstitialListener {

    /**
     * Reports a successful load unless the ad response is known to be cached.
     */
    final override fun onResourceLoadSuccess(p0: MBridgeIds?) {
        cpuExecutor {
            // Null and false both report here; true defers to onLoadCampaignSuccess, so each
            // isCached value reports from only one callback.
            isCached
                ?.let { if (!it) onLoadSuccess() }
                ?: onLoadSuccess()
        }
    }

    /**
     * Reports a successful load only when the ad response is known to be cached.
     */
    final override fun onLoadCampaignSuccess(p0: MBridgeIds?) {
        cpuExecutor {
            isCached
                ?.takeIf { it }
                ?.also { onLoadSuccess() }
        }
    }

    /**
     * Runs on cpuExecutor from whichever load callback matches isCached.
     */
    open fun onLoadSuccess() = Unit

    override fun onResourceLoadFail(p0: MBridgeIds?, p1: String?) = Unit

    override fun onShowFail(p0: MBridgeIds?, p1: String?) = Unit

    final override fun onEndcardShow(p0: MBridgeIds?) = Unit

    override fun onAdShow(p0: MBridgeIds?) = Unit

    override fun onAdClose(p0: MBridgeIds?, p1: RewardInfo?) = Unit

    final override fun onAdCloseWithNIReward(p0: MBridgeIds?, p1: RewardInfo?) = Unit

    override fun onAdClicked(p0: MBridgeIds?) = Unit

    final override fun onVideoComplete(p0: MBridgeIds?) = Unit
}
