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
    private val placement: CacheableAdResponse,
) : RewardVideoListener {

    override fun onLoadSuccess(ids: MBridgeIds?) {
        Logger.logInfo("MintegralRewardedVideoListener#onLoadSuccess: $ids")
    }

    /**
     * Success waits for the video itself, not only the campaign.
     */
    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        Logger.logInfo("MintegralRewardedVideoListener#onVideoLoadSuccess: $ids")
        adapter.destroyAd(placement)
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?) {
        adapter.reportLoadError(
            placement,
            PrivonorException("Failed to load Mintegral ad"),
            adapter.buildErrorParams(
                exception = AdapterException("", errorMsg, null),
            ),
        )
    }

    override fun onAdShow(ids: MBridgeIds?) {
        Logger.logInfo("onAdShow: $ids")
        adapter.handleStart(placement)
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        adapter.trackClick(placement)
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
        adapter.trackComplete(placement)
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
        Logger.logInfo("onEndcardShow: $ids")
    }

    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
        Logger.logInfo("onShowFail: $ids, $errorMsg")
        adapter.handleShowFailure(errorMsg, placement)
    }

    /**
     * The reward is reported on close, before the close itself; its amount comes from the
     * placement's configured reward, not from rewardInfo.
     */
    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
        if (placement.adResponse.placement.type == PlacementType.VIDEO_REWARDED) {
            adapter.notifyRepository.notifyReward(placement.adResponse.placement.reward?.amount)
            adapter.eventTrackingRepository.track(
                TrackingEvent("REWARD_DELIVERED"),
                placement.adResponse,
            )
        }
        adapter.handleClose(placement)
    }
}
