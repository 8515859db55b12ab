/*
 * Forwards rewarded-ad lifecycle callbacks from the Pangle SDK to the adapter for one cached ad
 * response. Showing, clicking and dismissing map to the adapter's start, click and close handling,
 * and a reward failure goes to its show-error handling. A reward is reported and tracked only for
 * rewarded video placements.
 */
package io.privonor.wave

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener

import io.privonor.wave.api.shared.placement.v1.PlacementType

internal class RewardedInteractionListener(
    val adapter: PangleAdapter,
    val cacheableAdResponse: CacheableAdResponse
) : PAGRewardedAdInteractionListener {

    override fun onAdShowed() {
        adapter.onAdStarted(cacheableAdResponse)
    }

    override fun onAdClicked() {
        adapter.trackClick(cacheableAdResponse)
    }

    override fun onAdDismissed() {
        adapter.onAdClosed(cacheableAdResponse)
    }

    override fun onUserEarnedReward(item: PAGRewardItem?) {
        // A callback without a reward item is ignored, so no reward is reported.
        if (item == null) {
            return
        }

        item.rewardAmount
        // The delivered amount comes from the placement's configured reward, not from the network.
        if (cacheableAdResponse.adResponse.placement.type == PlacementType.VIDEO_REWARDED) {
            // The amount is null when the placement has no reward set, and null is passed on as
            // is.
            adapter.notifyRepository.notifyReward(cacheableAdResponse.adResponse.placement.reward?.amount)
            adapter.eventTrackingRepository.track(
                TrackingEvent("REWARD_DELIVERED"),
                cacheableAdResponse.adResponse
            )
        }
    }

    override fun onUserEarnedRewardFail(code: Int, message: String?) {
        // The failure code and message are not passed on; only the cached response reaches the
        // error handling.
        adapter.handleShowError(cacheableAdResponse)
    }
}
