/*
 * Turns Vungle playback callbacks for one cached ad response into the SDK's own tracking, cache
 * and app notifications through the adapter. Clicks are tracked, viewing marks the ad shown and
 * starts billing and impression notices, ending closes it for every type except banners, a reward
 * is reported only for rewarded video, and errors go to the adapter's show-error handling.
 */
package io.privonor.wave

import com.vungle.warren.PlayAdCallback
import com.vungle.warren.error.VungleException

import io.privonor.wave.api.shared.placement.v1.PlacementType

internal class VunglePlayAdCallback(
    private val adapter: VungleAdapter,
    private val cacheableAdResponse: CacheableAdResponse
) : PlayAdCallback {

    override fun onAdClick(placementId: String?) {
        Logger.logInfo("onAdClick: $placementId")
        adapter.eventTrackingRepository.track(
            TrackingEvent("CLICKTRACKING"),
            cacheableAdResponse.adResponse
        )
    }

    /**
     * The creative id is not recorded.
     */
    override fun creativeId(creativeId: String?) { }

    /**
     * This overload does nothing; close handling happens only in the single-argument version
     * below.
     */
    override fun onAdEnd(placementId: String?, wasCallToActionClicked: Boolean, wasSuccessfulView: Boolean) { }

    override fun onAdEnd(placementId: String?) {
        Logger.logInfo("onAdEnd: $placementId")
        // Banners get no close handling, so there is no CLOSE event, no cache removal and no
        // closed notice.
        if (cacheableAdResponse.adResponse.placement.type != PlacementType.BANNER) {
            adapter.eventTrackingRepository.track(
                TrackingEvent("CLOSE"),
                cacheableAdResponse.adResponse
            )
            // This runs after CLOSE is tracked and before the app is told the ad closed.
            adapter.metadataRepository.removeCachedAd(
                cacheableAdResponse.placementId,
                cacheableAdResponse.adResponse.placement.type,
                cacheableAdResponse.requestId
            )
            adapter.notifyRepository.notifyClosed(cacheableAdResponse.adResponse)
        }
    }

    /**
     * Start handling is done in onAdViewed instead.
     */
    override fun onAdStart(placementId: String?) { }

    override fun onAdLeftApplication(placementId: String?) {
        Logger.logInfo("VungleInterstitialListener#onAdLeftApplication: $placementId")
    }

    override fun onAdRewarded(placementId: String?) {
        Logger.logInfo("VungleInterstitialListener#onAdRewarded: $placementId")
        if (cacheableAdResponse.adResponse.placement.type == PlacementType.VIDEO_REWARDED) {
            adapter.notifyRepository.notifyReward(cacheableAdResponse.adResponse.placement.reward?.amount)
            adapter.eventTrackingRepository.track(
                TrackingEvent("REWARD_DELIVERED"),
                cacheableAdResponse.adResponse
            )
        }
    }

    override fun onAdViewed(placementId: String?) {
        // The ad is marked shown in the metadata store before any notice, so the shown state is
        // already set when the app is told about it.
        adapter.metadataRepository.markAdShown(
            cacheableAdResponse.placementId,
            cacheableAdResponse.requestId,
            cacheableAdResponse.adResponse.placement.type
        )
        adapter.notifyRepository.notifyShown(cacheableAdResponse.adResponse)
        // Billing is scheduled on view rather than on start or end.
        adapter.billingRepository.scheduleNotify(cacheableAdResponse.adResponse)
        adapter.eventTrackingRepository.track(
            TrackingEvent("START"),
            cacheableAdResponse.adResponse
        )
        // The impression is built from the same ad response and sent last, after the START event
        // is tracked.
        adapter.notifyRepository.notifyImpression(adapter.metadataRepository.createImpression(cacheableAdResponse.adResponse))
    }

    override fun onError(placementId: String?, exception: VungleException?) {
        Logger.logError("onError: ${exception?.localizedMessage}", exception)
        // The exception may be null, and it is passed to the adapter together with the cached
        // response.
        adapter.handleShowError(exception, cacheableAdResponse)
    }
}
