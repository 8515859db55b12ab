package io.privonor.wave

import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

import io.privonor.wave.api.shared.placement.v1.PlacementType

/**
 * Forwards Mintegral rewarded-video callbacks to the adapter for the single cached ad response this
 * listener was created with.
 */
internal class MintegralRewardedVideoListener(
    private val adapter: MintegralAdapter,
    private val cacheableAdResponse: CacheableAdResponse,
) : RewardVideoListener {

    override fun onLoadSuccess(ids: MBridgeIds?) {
        Logger.logInfo("MintegralRewardedVideoListener#onLoadSuccess: $ids")
    }

    /**
     * Success waits for the video itself, not only the campaign.
     */
    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        Logger.logInfo("MintegralRewardedVideoListener#onVideoLoadSuccess: $ids")
        adapter.destroyAd(cacheableAdResponse)
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?) {
        adapter.reportLoadError(
            cacheableAdResponse,
            PrivonorException("Failed to load Mintegral ad"),
            adapter.buildErrorParams(
                exception = AdapterException("", errorMsg, null),
            ),
        )
    }

    override fun onAdShow(ids: MBridgeIds?) {
        Logger.logInfo("onAdShow: $ids")
        adapter.handleStart(cacheableAdResponse)
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        adapter.trackClick(cacheableAdResponse)
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
        adapter.trackComplete(cacheableAdResponse)
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
        Logger.logInfo("onEndcardShow: $ids")
    }

    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
        Logger.logInfo("onShowFail: $ids, $errorMsg")
        adapter.handleShowFailure(errorMsg, cacheableAdResponse)
    }

    /**
     * The reward is reported on close, before the close itself; its amount comes from the
     * placement's configured reward, not from rewardInfo.
     */
    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
        if (cacheableAdResponse.adResponse.placement.type == PlacementType.VIDEO_REWARDED) {
            adapter.notifyRepository.notifyReward(cacheableAdResponse.adResponse.placement.reward?.amount)
            adapter.eventTrackingRepository.track(
                TrackingEvent("REWARD_DELIVERED"),
                cacheableAdResponse.adResponse,
            )
        }
        adapter.handleClose(cacheableAdResponse)
    }
}
