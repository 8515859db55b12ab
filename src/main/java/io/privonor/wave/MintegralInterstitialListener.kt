/*
 * Relays Mintegral interstitial callbacks for one cached ad response to MintegralAdapter. Showing
 * starts the ad, clicks and video completion are tracked, and close and show failure are handed to
 * the adapter. A resource load failure is reported as a load error. The campaign-load, end-card
 * and reward-close callbacks only log.
 */
package io.privonor.wave

import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

internal class MintegralInterstitialListener(
    private val adapter: MintegralAdapter,
    private val cacheableAdResponse: CacheableAdResponse,
) : NewInterstitialListener {
    override fun onAdClicked(ids: MBridgeIds?) {
        Logger.logInfo("onAdClicked: $ids")
        adapter.trackClick(cacheableAdResponse)
    }

    /**
     * Closing hands the response to handleClose before logging; the reward info is only logged.
     */
    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
        adapter.handleClose(cacheableAdResponse)
        Logger.logInfo("onAdClose: $ids, $rewardInfo")
    }

    override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
        Logger.logInfo("onAdCloseWithNIReward: $ids, $rewardInfo")
    }

    override fun onAdShow(ids: MBridgeIds?) {
        Logger.logInfo("onAdShow: $ids")
        adapter.handleStart(cacheableAdResponse)
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
        Logger.logInfo("onEndcardShow: $ids")
    }

    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
        Logger.logInfo("onLoadCampaignSuccess: $ids")
    }

    override fun onResourceLoadFail(ids: MBridgeIds?, errorMsg: String?) {
        // The SDK's error text travels only in the error params; the reported exception always
        // carries a fixed message.
        adapter.reportLoadError(
            cacheableAdResponse,
            PrivonorException("Failed to load Mintegral ad"),
            adapter.buildErrorParams(
                exception = AdapterException("", errorMsg, null),
            ),
        )
    }

    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
        Logger.logInfo("MintegralInterstitialListener#onResourceLoadSuccess: ")
        adapter.destroyAd(cacheableAdResponse)
    }

    /**
     * A null error string is passed on unchanged for the adapter to handle.
     */
    override fun onShowFail(ids: MBridgeIds?, error: String?) {
        Logger.logInfo("onShowFail: $ids, $error")
        adapter.handleShowFailure(error, cacheableAdResponse)
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
        Logger.logInfo("onVideoComplete: $ids")
        adapter.trackComplete(cacheableAdResponse)
    }
}
