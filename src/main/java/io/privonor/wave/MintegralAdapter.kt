/*
 * Connects the mediation layer to the Mintegral SDK. It checks whether the SDK class is on the
 * classpath, initializes the SDK once with the app id and key, loads bid-based interstitial,
 * rewarded and banner ads for cached ad responses, and shows them. Interstitial and rewarded
 * handlers are cached per placement id, so loading, the readiness check and showing all work on
 * the same handler object. Initialization state lives in the base-class flags available, loaded
 * and active. Listeners that arrive while init is running go into waitingListeners and are passed
 * to completeWaiting once init ends. The track, handle and report methods take a cacheable
 * response and send it on to the metadata, billing, notify, event-tracking and error-reporting
 * collaborators.
 */
package io.privonor.wave

import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.mbridge.msdk.foundation.same.net.Aa
import com.mbridge.msdk.newinterstitial.out.MBBidInterstitialVideoHandler
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.sdk.PrivonorAdapterListener
import io.privonor.wave.sdk.adapter.PrivonorAdaptersType
import io.privonor.wave.sdk.adapter.MintegralAdapterInfo
import io.privonor.wave.sdk.banner.PrivonorBannerPosition
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal class MintegralAdapter(
    val app: Application,
    private val metadataRepository: MetadataRepository,
    private val billingRepository: BillingNotifier,
    val notifyRepository: NotifyRepository,
    val eventTrackingRepository: EventTrackingRepository,
    private val sentryReport: AdErrorReporter,
    private val bannerViewHandler: BannerViewHandler,
    private val executor: ExecutorManager,
) : BaseAdAdapter<MintegralAdapterInfo>() {

    /**
     * Created on first use. In onAdInstanceChanged that only happens inside the branch that
     * requires available to be true.
     */
    private val mintegralSdk by lazy { MBridgeSDKFactory.getMBridgeSDK() }

    /**
     * Keyed by placement id, not bid id. A later response for the same placement reuses the
     * handler built from the first response's placement and unit ids.
     */
    private val interstitialHandlers: ConcurrentHashMap<String, MBBidInterstitialVideoHandler> by lazy { ConcurrentHashMap() }

    private val rewardVideoHandlers: ConcurrentHashMap<String, MBBidRewardVideoHandler> by lazy { ConcurrentHashMap() }

    /**
     * Returns true only when Class.forName finds the SDK factory class. Any exception is logged
     * and turned into false through the null fallback.
     */
    override fun isAvailable(): Boolean {
        val isPresent: Boolean? = try {
            Class.forName("com.mbridge.msdk.out.MBridgeSDKFactory")
            true
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            null
        }
        return isPresent ?: false
    }

    /**
     * 初始化广告适配器时，会调用此方法来适当地初始化广告SDK。
     *
     * @param instance 存储所有内部已知和必要的键值以初始化广告SDK的对象
     * @param listener 初始化完成后通知工作流的回调
     */
    override fun onAdInstanceChanged(
        instance: AdapterInfo?,
        listener: PrivonorAdapterListener?,
    ) {
        super.onAdInstanceChanged(instance, listener)
        // The loaded flag is read once, before the guard. The else branch calls the listener at
        // once when already loaded, with an error when the SDK is absent, and after the init in
        // progress otherwise. If the info is not Mintegral, the listener is never invoked.
        val isInitialized = loaded.get()
        if (instance is MintegralAdapterInfo &&
            available.get() &&
            !isInitialized &&
            !active.get()
        ) {
            // Marks init as in progress, so later calls with Mintegral info take the else branch
            // and queue their listeners instead of starting a second init.
            active.compareAndSet(false, true)
            this.adInstance = instance
            // The config map is built from the app id and key of the instance just stored. Null
            // ids are passed through as null.
            val mbConfigMap = mintegralSdk.getMBConfigurationMap(adInstance?.appId, adInstance?.appKey)
            // 通过反射调用Mintegral SDK的内部方法
            try {
                val aa = Aa()
                val declaredMethod = aa.javaClass.getDeclaredMethod("b", String::class.java)
                declaredMethod.isAccessible = true
                declaredMethod.invoke(aa, "Y+H6DFttYrPQYcIBi5KwJQKQYrN=")
            } catch (e: Exception) {
                // A failure here does not stop initialization. It is logged, and sent to the error
                // reporter only when SdkHolder is already initialized; otherwise a setup hint is
                // logged.
                Logger.logWarning("tryOptional WARNING", e)
                if (SdkHolder.isInitialized()) {
                    SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
                } else {
                    Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
                }
            }
            // Completion comes through one of the two callbacks below, and both clear the active
            // flag.
            mintegralSdk.initAsync(
                mbConfigMap,
                app,
                object : SDKInitStatusListener {
                    override fun onInitSuccess() {
                        // Active is cleared and loaded is set before the listener runs. A listener
                        // that calls back into onAdInstanceChanged therefore takes the
                        // already-loaded path and completes at once.
                        active.getAndSet(false)
                        loaded.getAndSet(true)
                        if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                            Log.i("PrivonorWave", "WAVE: Adapter successfully initialized: Mintegral")
                        }
                        listener?.onComplete()
                        // Queued listeners get the same successful outcome as the direct listener.
                        completeWaiting()
                    }

                    override fun onInitFail(msg: String?) {
                        Logger.logError(
                            "MintegralAdapter: onInitFail: Error initializing Mintegral",
                            Throwable(msg.toString()),
                        )
                        val exception = PrivonorException("Error initializing Mintegral: $msg")
                        // A null message is reported as an empty string in the tags, although the
                        // exception text still contains the literal null.
                        sentryReport.reportError(
                            "ERROR_INITIALIZE_ADAPTER",
                            exception,
                            null,
                            mapOf(
                                "error.message" to (msg ?: ""),
                                "bidder.name" to PrivonorAdaptersType.MINTEGRAL.name,
                            ),
                        )
                        active.getAndSet(false)
                        // Both flags end up false, so a later call with Mintegral info passes the
                        // guard again and retries init.
                        loaded.getAndSet(false)
                        Logger.logInfo("WAVE: Adapter failed to initialize: Mintegral")
                        listener?.onComplete(exception)
                        completeWaiting(exception)
                    }
                },
            )
        } else {
            if (isInitialized) {
                listener?.onComplete()
            } else if (instance is MintegralAdapterInfo && !available.get()) {
                listener?.onComplete(PrivonorException("Mintegral SDK is not available"))
            } else if (instance is MintegralAdapterInfo) {
                listener?.let { waitingListeners.add(it) }
            }
        }
    }

    /**
     * Requires the base-class isReady plus a format check. Videos need their handler to report
     * isBidReady, while banners are accepted with no SDK check.
     */
    override fun accept(cacheableAdResponse: CacheableAdResponse): Boolean {
        val isAdReady = isReady() &&
            when (cacheableAdResponse.adResponse.placement.type) {
                // Calling this creates and caches a handler for the placement if none exists yet,
                // even when the ad is then rejected.
                PlacementType.VIDEO_INTERSTITIAL -> getInterstitialHandler(cacheableAdResponse).isBidReady

                PlacementType.VIDEO_REWARDED -> getRewardVideoHandler(cacheableAdResponse).isBidReady

                PlacementType.BANNER -> {
                    true
                }
            }
        if (isAdReady) {
            return true
        }
        return false
    }

    /**
     * 如果插页视频广告已加载，则显示它；否则不执行任何操作。
     *
     * @param context 调用方的上下文（未使用）
     * @param placementId 内部标签，指定上游显示调用的ID
     */
    override fun showInterstitialAd(
        context: Context,
        placementId: String,
    ) {
        // Does nothing when no interstitial is cached for the placement or the handler is not
        // ready. Both lookups return the same cached handler through getOrPut.
        metadataRepository
            .getCachedAd(placementId, PlacementType.VIDEO_INTERSTITIAL)
            ?.takeIf { getInterstitialHandler(it).isBidReady }
            ?.let { cacheableAdResponse ->
                getInterstitialHandler(cacheableAdResponse).showFromBid()
            }
    }

    /**
     * 如果奖励视频广告已加载，则显示它；否则不执行任何操作。
     *
     * @param context 调用方的上下文（未使用）
     * @param placementId 内部标签，指定上游显示调用的ID
     */
    override fun showRewardedAd(
        context: Context,
        placementId: String,
    ) {
        // Same flow as the interstitial path, using the rewarded cache and the rewarded handler
        // map.
        metadataRepository
            .getCachedAd(placementId, PlacementType.VIDEO_REWARDED)
            ?.takeIf { getRewardVideoHandler(it).isBidReady }
            ?.let { cacheableAdResponse ->
                getRewardVideoHandler(cacheableAdResponse).showFromBid()
            }
    }

    override fun handleInterstitialAdResponse(cacheableAdResponse: CacheableAdResponse) {
        val bidId = cacheableAdResponse.adResponse.bid_response.bid_id
        // The listener is set before loadFromBid, so load callbacks for this response reach the
        // adapter. Each call replaces the listener of the shared per-placement handler.
        getInterstitialHandler(cacheableAdResponse).setInterstitialVideoListener(MintegralInterstitialListener(this, cacheableAdResponse))
        getInterstitialHandler(cacheableAdResponse).loadFromBid(bidId)
    }

    override fun handleRewardedAdResponse(cacheableAdResponse: CacheableAdResponse) {
        val bidId = cacheableAdResponse.adResponse.bid_response.bid_id
        // As with interstitials, the listener is attached to the shared handler before loading by
        // bid_id.
        getRewardVideoHandler(cacheableAdResponse).setRewardVideoListener(MintegralRewardedVideoListener(this, cacheableAdResponse))
        getRewardVideoHandler(cacheableAdResponse).loadFromBid(bidId)
    }

    override fun handleBannerAdResponse(cacheableAdResponse: CacheableAdResponse) {
        // A view left over from an earlier response is released on the main thread. The indexed
        // call waits for that task with a 3000 ms limit before the new view is built.
        val entry = bannerViewHandler.getEntry(cacheableAdResponse.placementId)
        if (entry?.bannerView != null) {
            executor.submitToMainThread {
                releaseBannerView(entry)
            }[3000L, TimeUnit.MILLISECONDS]
        }
        val activity = entry?.bannerHostActivity?.get()
        // The host activity can be null when there is no entry or its weak reference was cleared,
        // and it is passed to the view as is.
        val bannerView = MBBannerView(activity)
        // A response without mintegral params throws here, before any new view is attached.
        val params = cacheableAdResponse.adResponse.mintegral!!
        bannerViewHandler.attachBannerView(cacheableAdResponse.placementId, bannerView)
        val size = resolveBannerSize(
            entry?.config?.bannerSize,
            cacheableAdResponse,
        )
        // Falls back to BOTTOM when no entry or position is configured.
        val resolvedPosition = entry?.config?.bannerPosition ?: PrivonorBannerPosition.BOTTOM
        // Width and height are in dp and are converted to pixels for the frame layout.
        val layoutParams = FrameLayout.LayoutParams(
            DimensionConverter.dpToPx(size.width.toFloat()),
            DimensionConverter.dpToPx(size.height.toFloat()),
        ).apply {
            gravity = resolvedPosition.toGravity()
        }
        bannerView.layoutParams = layoutParams
        // Mintegral的横幅尺寸类型
        val bannerSizeType = when (size) {
            PrivonorBannerSize.BANNER -> {
                4
            }
            PrivonorBannerSize.RECTANGLE -> {
                2
            }
            PrivonorBannerSize.LEADERBOARD -> {
                3
            }
            else -> throw NoWhenBranchMatchedException()
        }
        val bannerSize = BannerSize(bannerSizeType, size.width, size.height)
        bannerView.init(
            bannerSize,
            params.placement_id,
            params.unit_id,
        )
        bannerView.setAllowShowCloseBtn(false)
        bannerView.setRefreshTime(0)
        bannerView.setBannerAdListener(MintegralBannerListener(this, cacheableAdResponse))
        // Banners load from the adm markup, while the video formats load by bid_id.
        bannerView.loadFromBid(cacheableAdResponse.adResponse.bid_response.adm)
    }

    /**
     * 检查横幅广告是否正在显示。
     *
     * @param placementId 用于检查是否成功显示广告的位置ID
     *
     * @return 横幅广告正在显示时为真，否则为假
     */
    override fun isShowing(placementId: String): Boolean = bannerViewHandler.isDisplayed(placementId)

    /**
     * The first request for a placement fixes the handler's placement and unit ids. These are null
     * when the response carries no mintegral params.
     */
    fun getInterstitialHandler(cacheableAdResponse: CacheableAdResponse): MBBidInterstitialVideoHandler =
        interstitialHandlers.getOrPut(cacheableAdResponse.placementId) {
            MBBidInterstitialVideoHandler(
                app,
                cacheableAdResponse.adResponse.mintegral?.placement_id,
                cacheableAdResponse.adResponse.mintegral?.unit_id,
            )
        }

    fun getRewardVideoHandler(cacheableAdResponse: CacheableAdResponse): MBBidRewardVideoHandler =
        rewardVideoHandlers.getOrPut(cacheableAdResponse.placementId) {
            MBBidRewardVideoHandler(
                app,
                cacheableAdResponse.adResponse.mintegral?.placement_id,
                cacheableAdResponse.adResponse.mintegral?.unit_id,
            )
        }

    /**
     * 释放具有该位置ID的横幅广告视图。
     *
     * @param placementId 横幅广告的位置ID
     */
    override fun hideBannerAd(placementId: String) {
        // Releases only an MBBannerView and leaves the entry in bannerViewHandler. With no entry
        // or view, nothing happens.
        bannerViewHandler.getEntry(placementId)?.bannerView?.let { view ->
            if (view is MBBannerView) {
                view.release()
            }
        }
    }

    fun trackClick(cacheableAdResponse: CacheableAdResponse) {
        eventTrackingRepository.track(
            TrackingEvent("CLICKTRACKING"),
            cacheableAdResponse.adResponse,
        )
    }

    fun trackComplete(cacheableAdResponse: CacheableAdResponse) {
        eventTrackingRepository.track(
            TrackingEvent("COMPLETE"),
            cacheableAdResponse.adResponse,
        )
    }

    /**
     * Runs in this order: mark the cached ad shown, schedule billing, notify shown, track START,
     * then build and send the impression.
     */
    fun handleStart(cacheableAdResponse: CacheableAdResponse) {
        metadataRepository.markAdShown(
            cacheableAdResponse.placementId,
            cacheableAdResponse.requestId,
            cacheableAdResponse.adResponse.placement.type,
        )
        billingRepository.scheduleNotify(cacheableAdResponse.adResponse)
        notifyRepository.notifyShown(cacheableAdResponse.adResponse)
        eventTrackingRepository.track(
            TrackingEvent("START"),
            cacheableAdResponse.adResponse,
        )
        notifyRepository.notifyImpression(metadataRepository.createImpression(cacheableAdResponse.adResponse))
    }

    /**
     * Removing the cached ad means a later show for this placement and type finds nothing. CLOSE
     * is tracked only for the two video types.
     */
    fun handleClose(cacheableAdResponse: CacheableAdResponse) {
        metadataRepository.removeCachedAd(
            cacheableAdResponse.placementId,
            cacheableAdResponse.adResponse.placement.type,
            cacheableAdResponse.requestId,
        )
        notifyRepository.notifyClosed(cacheableAdResponse.adResponse)
        if (cacheableAdResponse.adResponse.placement.type != PlacementType.BANNER) {
            eventTrackingRepository.track(
                TrackingEvent("CLOSE"),
                cacheableAdResponse.adResponse,
            )
        }
    }

    /**
     * Banners are also handed to bannerViewHandler before success is notified. All three placement
     * types end in notifySuccess.
     */
    fun destroyAd(cacheableAdResponse: CacheableAdResponse) {
        when (cacheableAdResponse.adResponse.placement.type) {
            PlacementType.BANNER -> {
                bannerViewHandler.handleAdapterBannerView(cacheableAdResponse.placementId)
                notifySuccess(cacheableAdResponse)
            }

            PlacementType.VIDEO_INTERSTITIAL,
            PlacementType.VIDEO_REWARDED,
            -> {
                notifySuccess(cacheableAdResponse)
            }
        }
    }

    /**
     * Reports under the caller's tags, then passes the same exception to the base-class failure
     * notification.
     */
    fun reportLoadError(
        cacheableAdResponse: CacheableAdResponse,
        exception: PrivonorException,
        tagMap: Map<String, String>,
    ) {
        sentryReport.reportError(
            "ERROR_HANDLE_LOAD_BY_ADAPTER",
            exception,
            cacheableAdResponse.adResponse,
            tagMap,
        )
        notifyFailure(cacheableAdResponse, exception)
    }

    /**
     * Show failures go through the load-failure path, so they are reported under the same tag and
     * also remove the cached ad.
     */
    fun handleShowFailure(
        msg: String?,
        cacheableAdResponse: CacheableAdResponse,
    ) {
        val exception = PrivonorException("Mintegral Show Ad Error: $msg")
        Logger.logInfo("MintegralAdapter#handleAdShowFail: error : $msg")
        handleLoadFailure(exception, cacheableAdResponse)
    }

    /**
     * Reports the error, notifies the base class and then notifyRepository, and finally drops the
     * cached ad. The reported tags come from an AdapterException with an empty first argument
     * wrapping this exception.
     */
    fun handleLoadFailure(
        exception: PrivonorException,
        cacheableAdResponse: CacheableAdResponse,
    ) {
        sentryReport.reportError(
            "FAIL_LOADING_BANNER",
            exception,
            cacheableAdResponse.adResponse,
            buildErrorParams(AdapterException("", exception.message, exception)),
        )
        notifyFailure(
            cacheableAdResponse,
            exception,
        )
        notifyRepository.notifyFailure(
            exception,
            cacheableAdResponse.adResponse.placement.type,
            cacheableAdResponse.placementId,
        )
        metadataRepository.removeCachedAd(
            cacheableAdResponse.placementId,
            cacheableAdResponse.adResponse.placement.type,
            cacheableAdResponse.requestId,
        )
    }

    companion object {
        /**
         * Static so the main-thread task in handleBannerAdResponse can call it. It does nothing
         * when the entry holds no MBBannerView.
         */
        @JvmStatic
        fun releaseBannerView(entry: BannerViewHolder) {
            (entry.bannerView as? MBBannerView)?.release()
        }
    }
}
