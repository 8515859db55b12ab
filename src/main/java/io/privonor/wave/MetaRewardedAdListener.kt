package io.privonor.wave

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAdListener

import io.privonor.wave.api.shared.placement.v1.PlacementType

/**
 * Forwards Meta rewarded-video callbacks to the adapter for the single cached response this
 * listener was created with.
 */
internal class MetaRewardedAdListener(
    private val adapter: MetaAdapter,
    private val cacheableAdResponse: CacheableAdResponse
) : RewardedVideoAdListener {

    override fun onError(ad: Ad?, adError: AdError?) {
        // A null adError yields the strings "null" for both the code and the message.
        AdapterLoadError(adError?.errorCode.toString(), adError?.errorMessage.toString()).let {
            adapter.handleLoadError(cacheableAdResponse, AdapterException("Meta Rewarded Ad Error", it), adapter.buildErrorParams(it))
        }
    }

    override fun onAdLoaded(ad: Ad?) {
        adapter.handleCompletion(cacheableAdResponse)
    }

    override fun onAdClicked(ad: Ad?) {
        adapter.trackClick(cacheableAdResponse)
    }

    /**
     * The logged impression counts as the ad being started.
     */
    override fun onLoggingImpression(ad: Ad?) {
        adapter.handleStartNonBanner(cacheableAdResponse)
    }

    /**
     * The delivered amount comes from the placement's configured reward, not from the network.
     */
    override fun onRewardedVideoCompleted() {
        if (cacheableAdResponse.adResponse.placement.type == PlacementType.VIDEO_REWARDED) {
            adapter.notifyRepository.notifyReward(cacheableAdResponse.adResponse.placement.reward?.amount)
            adapter.eventTrackingRepository.track(
                TrackingEvent("REWARD_DELIVERED"),
                cacheableAdResponse.adResponse
            )
        }
    }

    override fun onRewardedVideoClosed() {
        adapter.handleClose(cacheableAdResponse)
    }
}
