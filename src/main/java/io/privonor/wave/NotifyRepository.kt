package io.privonor.wave

import io.privonor.programmatic.sdk.PrivonorAdImpression
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.sdk.PrivonorAdShowListener
import io.privonor.wave.sdk.PrivonorImpressionDataListener
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the app's show, banner and impression listeners and calls them on the main thread.
 * Interstitial and rewarded listeners are the ones given to the latest show of that type; banner
 * listeners are kept per placement id.
 */
internal class NotifyRepository(private val executor: ExecutorManager) {

    @Volatile
    var interstitialListener: PrivonorAdShowListener? = null

    @Volatile
    var rewardedListener: PrivonorRewardedAdShowListener? = null

    val bannerListeners: ConcurrentHashMap<String, PrivonorBannerAdListener> = ConcurrentHashMap()

    val impressionListeners: MutableSet<PrivonorImpressionDataListener> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Tells the placement type's listener of the failure, then runs [then], both on the main thread.
     */
    fun notifyFailure(
        exception: Exception,
        placementType: PlacementType,
        placementId: String?,
        then: () -> Unit = {},
    ) {
        Logger.logInfo("NotifyRepository#notifyFailure: $placementType $placementId ${exception.message}")
        executor.submitToMainThread {
            when (placementType) {
                PlacementType.VIDEO_INTERSTITIAL -> interstitialListener?.onError(exception)
                PlacementType.VIDEO_REWARDED -> rewardedListener?.onError(exception)
                PlacementType.BANNER -> placementId?.let { bannerListeners[it] }?.onBannerAdLoadFailed(exception)
            }
            then()
        }
    }

    /**
     * A failed show forgets the listener given to it, so later events of another ad do not reach it.
     */
    fun onShowFailed(type: PlacementType, placementId: String) {
        Logger.logInfo("NotifyRepository#onShowFailed: $type $placementId")
        when (type) {
            PlacementType.VIDEO_INTERSTITIAL -> interstitialListener = null
            PlacementType.VIDEO_REWARDED -> rewardedListener = null
            PlacementType.BANNER -> Unit
        }
    }

    fun notifyShown(adResponse: RequestAdResponse) {
        executor.submitToMainThread {
            when (adResponse.placement.type) {
                PlacementType.VIDEO_INTERSTITIAL -> interstitialListener?.onAdShown()
                PlacementType.VIDEO_REWARDED -> rewardedListener?.onAdShown()
                PlacementType.BANNER -> bannerListeners[adResponse.placement.id]?.onBannerAdShown()
            }
        }
    }

    fun notifyClosed(adResponse: RequestAdResponse) {
        executor.submitToMainThread {
            when (adResponse.placement.type) {
                PlacementType.VIDEO_INTERSTITIAL -> interstitialListener?.onAdClosed()
                PlacementType.VIDEO_REWARDED -> rewardedListener?.onAdClosed()
                PlacementType.BANNER -> bannerListeners[adResponse.placement.id]?.onBannerAdDismissed()
            }
        }
    }

    fun notifyReward(amount: Float?) {
        executor.submitToMainThread {
            rewardedListener?.onUserRewarded(amount)
        }
    }

    fun notifyImpression(impression: PrivonorAdImpression) {
        executor.submitToMainThread {
            impressionListeners.forEach { it.onImpression(impression) }
        }
    }

    fun onAdReady(adResponse: RequestAdResponse) {
        Logger.logInfo("NotifyRepository#onAdReady: ${adResponse.placement.id}")
    }
}
