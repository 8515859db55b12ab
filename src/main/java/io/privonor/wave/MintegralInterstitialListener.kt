package io.privonor.wave

import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

/**
 * Forwards Mintegral interstitial callbacks to the adapter for the single cached ad response this
 * listener was created with.
 */
internal class MintegralInterstitialListener(
    private val adapter: MintegralAdapter,
    private val cacheableAdResponse: CacheableAdResponse,
) : NewInterstitialListener {
    override fun onAdClicked(campaignEx: MBridgeIds?) {
        Logger.logInfo("onAdClicked: $campaignEx")
        adapter.trackClick(cacheableAdResponse)
    }

    override fun onAdClose(campaignEx: MBridgeIds?, rewardInfo: RewardInfo?) {
        // Close is handled before logging; the reward info is only logged.
        adapter.handleClose(cacheableAdResponse)
        Logger.logInfo("onAdClose: $campaignEx, $rewardInfo")
    }

    /**
     * Only logged; this close path does no adapter work.
     */
    override fun onAdCloseWithNIReward(campaignEx: MBridgeIds?, rewardInfo: RewardInfo?) {
        Logger.logInfo("onAdCloseWithNIReward: $campaignEx, $rewardInfo")
    }

    override fun onAdShow(campaignEx: MBridgeIds?) {
        Logger.logInfo("onAdShow: $campaignEx")
        adapter.handleStart(cacheableAdResponse)
    }

    override fun onEndcardShow(campaignEx: MBridgeIds?) {
        Logger.logInfo("onEndcardShow: $campaignEx")
    }

    override fun onLoadCampaignSuccess(campaignEx: MBridgeIds?) {
        Logger.logInfo("onLoadCampaignSuccess: $campaignEx")
    }

    /**
     * Reported as a load error with Mintegral's message wrapped in the params; nothing is logged
     * here.
     */
    override fun onResourceLoadFail(campaignEx: MBridgeIds?, errorMsg: String?) {
        adapter.reportLoadError(
            cacheableAdResponse,
            PrivonorException("Failed to load Mintegral ad"),
            adapter.buildErrorParams(
                exception = AdapterException("", errorMsg, null),
            ),
        )
    }

    override fun onResourceLoadSuccess(campaignEx: MBridgeIds?) {
        Logger.logInfo("MintegralInterstitialListener#onResourceLoadSuccess: ")
        adapter.destroyAd(cacheableAdResponse)
    }

    override fun onShowFail(campaignEx: MBridgeIds?, error: String?) {
        Logger.logInfo("onShowFail: $campaignEx, $error")
        // The raw error string is passed on and may be null.
        adapter.handleShowFailure(error, cacheableAdResponse)
    }

    override fun onVideoComplete(campaignEx: MBridgeIds?) {
        Logger.logInfo("onVideoComplete: $campaignEx")
        adapter.trackComplete(cacheableAdResponse)
    }
}
