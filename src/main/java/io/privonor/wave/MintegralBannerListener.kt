/*
 * Forwards Mintegral banner callbacks for one cached ad response to MintegralAdapter. A click
 * calls trackClick, closing the banner calls handleClose, and a logged impression calls
 * handleStart. A successful load calls destroyAd, and a failed load hides that placement's banner
 * and then calls handleLoadFailure. closeFullScreen, onLeaveApp and showFullScreen only log.
 */
package io.privonor.wave

import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.MBridgeIds

internal class MintegralBannerListener(
    private val adapter: MintegralAdapter,
    private val cacheableAdResponse: CacheableAdResponse
) :
    BannerAdListener {
    override fun closeFullScreen(ids: MBridgeIds?) {
        Logger.logInfo("MintegralBannerAdListener#closeFullScreen: ")
    }

    override fun onClick(ids: MBridgeIds?) {
        Logger.logInfo("MintegralBannerAdListener#onClick: ")
        adapter.trackClick(cacheableAdResponse)
    }

    override fun onCloseBanner(ids: MBridgeIds?) {
        Logger.logInfo("MintegralBannerAdListener#onCloseBanner: ")
        adapter.handleClose(cacheableAdResponse)
    }

    override fun onLeaveApp(ids: MBridgeIds?) {
        Logger.logInfo("MintegralBannerAdListener#onLeaveApp: ")
    }

    override fun onLoadFailed(ids: MBridgeIds?, error: String?) {
        Logger.logError("MintegralBannerAdListener#onLoadFailed: $error")
        val message = "MintegralAdapter#handleBannerShowFail: error : $error for ${cacheableAdResponse.placementId}"
        Logger.logInfo(message)
        // The exception has a fixed message, so the SDK's error string appears only in the logs.
        val exception = PrivonorException("Mintegral Show Banner Ad Error")
        // The banner is hidden before the failure is passed on.
        adapter.hideBannerAd(cacheableAdResponse.placementId)
        adapter.handleLoadFailure(exception, cacheableAdResponse)
    }

    override fun onLoadSuccessed(ids: MBridgeIds?) {
        Logger.logInfo("MintegralBannerAdListener#onLoadSuccessed: ")
        adapter.destroyAd(cacheableAdResponse)
    }

    override fun onLogImpression(ids: MBridgeIds?) {
        Logger.logInfo("MintegralBannerAdListener#onLogImpression: ")
        adapter.handleStart(cacheableAdResponse)
    }

    override fun showFullScreen(ids: MBridgeIds?) {
        Logger.logInfo("MintegralBannerAdListener#showFullScreen: ")
    }
}
