/*
 * Connects the Pangle ad SDK to the bidding pipeline. It initializes the SDK once per adapter,
 * loads banner, interstitial and rewarded ads from the winning bid's adm markup, and shows them
 * later by placement id. Loaded ads sit in three concurrent maps keyed by placement id, and the
 * show methods read from these maps. When a show finds no stored ad, it waits for the cached
 * response's load result and then shows on the main thread. Init state lives in the base class's
 * available, active and loaded flags and its waiting-listener list. The public onAdStarted,
 * onAdClosed, trackClick and handleShowError methods update cache, billing, notification and
 * tracking state for one response.
 */
package io.privonor.wave

import android.content.Context
import android.util.Log
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorAdapterListener
import io.privonor.wave.sdk.adapter.PangleAdapterInfo
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import kotlin.NoWhenBranchMatchedException
import java.util.concurrent.ConcurrentHashMap

internal class PangleAdapter(
    val applicationContext: Context,
    val metadataRepository: MetadataRepository,
    val billingRepository: BillingNotifier,
    val notifyRepository: NotifyRepository,
    val eventTrackingRepository: EventTrackingRepository,
    val sentryReport: SentryReporter,
    val executors: ExecutorManager,
    val bannerViewHandler: BannerViewHandler
) : BaseAdAdapter<PangleAdapterInfo>() {

    /**
     * Keys are the app-side cacheableAdResponse.placementId, not Pangle's placement_id, so a
     * second load for the same placement overwrites the first entry.
     */
    private val interstitialAds by lazy { ConcurrentHashMap<String, PAGInterstitialAd>() }
    private val rewardedAds by lazy { ConcurrentHashMap<String, PAGRewardedAd>() }
    /**
     * A banner displaced by a new load is destroyed on put, and hideBannerAd destroys the removed
     * one, so each placement keeps at most one live banner here.
     */
    private val bannerAds by lazy { ConcurrentHashMap<String, PAGBannerAd>() }

    /**
     * Returns the live map itself, so changes made through it affect what showAd finds.
     */
    fun getInterstitialAdsMap(): ConcurrentHashMap<String, PAGInterstitialAd> = interstitialAds

    fun getRewardedAdsMap(): ConcurrentHashMap<String, PAGRewardedAd> = rewardedAds

    // Available only when the Pangle SDK is on the classpath
    override fun isAvailable(): Boolean = try {
        // Throws ClassNotFoundException when the SDK classes are absent, which the catch turns
        // into a warning and false.
        Class.forName("com.bytedance.sdk.openadsdk.api.init.PAGSdk")
        true
    } catch (e: Exception) {
        Logger.logWarning("tryOptional WARNING", e)
        false
    }

    /**
     * Requires both the base class's readiness and the SDK's own init success, so a successful
     * base state alone does not make this adapter ready.
     */
    override fun isReady(): Boolean {
        val isReady = super.isReady()

        return isReady && PAGSdk.isInitSuccess()
    }

    override fun onAdInstanceChanged(
        instance: AdapterInfo?,
        listener: PrivonorAdapterListener?
    ) {
        super.onAdInstanceChanged(instance, listener)
        // The base class handles every instance, but only a Pangle instance can start or await SDK
        // init.
        if (instance !is PangleAdapterInfo) {
            return
        }
        val isReady = isReady()

        // Starts init only once: the adapter must be available, no init in flight, and not already
        // ready. A call during an init in flight starts no other; its listener gets that init's
        // result too. Without the SDK the listener gets an error.
        if (available.get() && !active.get() && !isReady) {
            active.set(true)
            adInstance = instance
            initialize(instance, listener)
        } else if (isReady) {
            listener?.onComplete()
        } else if (!available.get()) {
            listener?.onComplete(AdapterException("Pangle SDK is not available"))
        } else {
            listener?.let { waitingListeners.add(it) }
        }
    }

    private fun initialize(
        adapterInfo: PangleAdapterInfo,
        listener: PrivonorAdapterListener?
    ) {
        val pagConfig = PAGConfig.Builder()
            .appId(adapterInfo.appId)
            .supportMultiProcess(false)
            .setGDPRConsent(1)
            .setChildDirected(0)
            .build()

        // Both callbacks update the flags before any listener runs, so a listener that re-enters
        // onAdInstanceChanged already sees active cleared. The direct caller is notified first,
        // then every queued waiter gets the same result.
        PAGSdk.init(applicationContext, pagConfig, object : PAGSdk.PAGInitCallback {
            override fun success() {
                active.set(false)
                loaded.set(true)

                if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                    Log.i("PrivonorWave", "WAVE: Adapter successfully initialized: Pangle")
                }

                listener?.onComplete()
                completeWaiting()
            }

            override fun fail(code: Int, msg: String?) {
                Logger.logInfo("PangleAdapter#fail: $msg")

                // Clearing both flags lets a later onAdInstanceChanged start a fresh init, because
                // its first branch needs active false and the adapter not ready.
                active.set(false)
                loaded.set(false)

                Logger.logInfo("WAVE: Adapter failed to initialize: Pangle")
                val exception = AdapterException("Error initializing Pangle: $code -> $msg")
                // Error params come first, with a null msg sent as empty. bidder.name is added
                // last, so it wins over any same-named key from buildErrorParams.
                val params = LinkedHashMap<String, String>()
                params.putAll(buildErrorParams(AdapterLoadError(code.toString(), msg ?: "")))
                params["bidder.name"] = AdvancedBidding.PANGLE.name
                sentryReport.reportError(
                    "ERROR_INITIALIZE_ADAPTER",
                    exception,
                    null,
                    extraMap = params
                )
                listener?.onComplete(exception)
                completeWaiting(exception)
            }
        })
    }

    /**
     * The response itself is not inspected: any response is accepted once the SDK class is present
     * and its init has succeeded.
     */
    override fun accept(cacheableAdResponse: CacheableAdResponse): Boolean {
        return available.get() && PAGSdk.isInitSuccess()
    }

    override fun handleBannerAdResponse(cacheableAdResponse: CacheableAdResponse) {
        Logger.logInfo(
            "PangleAdapter#handleBannerAdResponse: ${cacheableAdResponse.adResponse.bid_response.adm}"
        )
        // The configured size may be null when no entry or config exists, and resolveBannerSize
        // gets it together with the response.
        val entry = bannerViewHandler.getEntry(cacheableAdResponse.placementId)
        val size = entry?.config?.bannerSize
        // Any other size throws.
        val bannerSize = when (resolveBannerSize(size, cacheableAdResponse)) {
            PrivonorBannerSize.BANNER -> PAGBannerSize.BANNER_W_320_H_50
            PrivonorBannerSize.RECTANGLE -> PAGBannerSize.BANNER_W_300_H_250
            PrivonorBannerSize.LEADERBOARD -> PAGBannerSize.BANNER_W_728_H_90
            else -> throw NoWhenBranchMatchedException()
        }

        // The bid markup goes in as adString, so the load renders the creative that won the
        // auction.
        val bannerRequest = PAGBannerRequest(bannerSize).apply {
            adString = cacheableAdResponse.adResponse.bid_response.adm
        }

        // A banner response without a pangle section is reported as a load failure, before any
        // load starts.
        val placementId = cacheableAdResponse.adResponse.pangle?.placement_id
        if (placementId == null) {
            notifyFailure(cacheableAdResponse, AdapterException("Failed to load Pangle Banner Ad"))
            return
        }
        PAGBannerAd.loadAd(placementId, bannerRequest, object : PAGBannerAdLoadListener {
            override fun onAdLoaded(pagBannerAd: PAGBannerAd?) {
                pagBannerAd?.let {
                    it.setAdInteractionListener(
                        BannerInteractionListener(this@PangleAdapter, cacheableAdResponse)
                    )

                    // The view is attached before handleAdapterBannerView runs, so that call works
                    // with this banner's view.
                    bannerViewHandler.attachBannerView(cacheableAdResponse.placementId, it.bannerView)
                    bannerViewHandler.handleAdapterBannerView(cacheableAdResponse.placementId)
                    bannerAds.put(cacheableAdResponse.placementId, it)?.destroy()
                }

                notifySuccess(cacheableAdResponse)
            }

            // Load errors go to Sentry with the Pangle code and message, then the failure is sent
            // to notifyRepository by BANNER type and placement id.
            override fun onError(errCode: Int, errMsg: String?) {
                val exception = AdapterException("Unable to load Banner")
                sentryReport.reportError(
                    "ERROR_HANDLE_LOAD_BY_ADAPTER",
                    exception,
                    cacheableAdResponse.adResponse,
                    extraMap = buildErrorParams(AdapterLoadError(errCode.toString(), errMsg))
                )
                notifyRepository.notifyFailure(
                    exception,
                    PlacementType.BANNER,
                    cacheableAdResponse.placementId
                )
            }
        })
    }

    /**
     * Showing only re-runs the view handler for the already attached view; the PAGBannerAd object
     * is not touched.
     */
    override fun showBannerAd(placementId: String) {
        bannerViewHandler.handleAdapterBannerView(placementId)
    }

    override fun isShowing(placementId: String): Boolean {
        return bannerViewHandler.isDisplayed(placementId)
    }

    /**
     * Hiding destroys the banner and drops it from the map, so showing again needs a new load.
     */
    override fun hideBannerAd(placementId: String) {
        bannerAds.remove(placementId)?.destroy()
    }

    override fun handleInterstitialAdResponse(cacheableAdResponse: CacheableAdResponse) {
        val request = PAGInterstitialRequest().apply {
            adString = cacheableAdResponse.adResponse.bid_response.adm
        }

        // As for banners, a missing pangle section is reported as a load failure instead of
        // throwing.
        val placementId = cacheableAdResponse.adResponse.pangle?.placement_id
        if (placementId == null) {
            notifyFailure(cacheableAdResponse, AdapterException("Failed to load Pangle INT Ad"))
            return
        }

        // Load an interstitial ad.
        PAGInterstitialAd.loadAd(placementId, request,
            object : PAGInterstitialAdLoadListener {
                // The failure is notified before the Sentry report, so listeners learn of it even
                // if reporting takes time.
                override fun onError(code: Int, message: String?) {
                    val e = AdapterException("Failed to load Pangle INT Ad")
                    Logger.logError("pangle Error: $message", e)

                    notifyFailure(cacheableAdResponse, e)
                    sentryReport.reportError(
                        "ERROR_HANDLE_LOAD_BY_ADAPTER",
                        e,
                        cacheableAdResponse.adResponse,
                        extraMap = buildErrorParams(AdapterLoadError(code.toString(), message))
                    )
                }

                override fun onAdLoaded(interstitialAd: PAGInterstitialAd) {
                    // Overwrites any earlier interstitial stored for this placement id.
                    interstitialAds[cacheableAdResponse.placementId] = interstitialAd
                    notifySuccess(cacheableAdResponse)
                }
            })
    }

    /**
     * Follows the interstitial flow: a missing pangle section fails early, and a loaded ad is
     * stored by placement id before success is notified.
     */
    override fun handleRewardedAdResponse(cacheableAdResponse: CacheableAdResponse) {
        val request = PAGRewardedRequest().apply { adString = cacheableAdResponse.adResponse.bid_response.adm }
        val placementId = cacheableAdResponse.adResponse.pangle?.placement_id
        if (placementId == null) {
            notifyFailure(cacheableAdResponse, AdapterException("Failed to load Pangle Rewarded Ad"))
            return
        }

        // Load a rewarded ad.
        PAGRewardedAd.loadAd(placementId, request, object : PAGRewardedAdLoadListener {
            override fun onError(code: Int, message: String?) {
                val e = AdapterException("Failed to load Pangle Rewarded Ad")
                Logger.logError("pangle Error: $message", e)

                notifyFailure(cacheableAdResponse, e)
                sentryReport.reportError(
                    "ERROR_HANDLE_LOAD_BY_ADAPTER",
                    e,
                    cacheableAdResponse.adResponse,
                    extraMap = buildErrorParams(AdapterLoadError(code.toString(), message))
                )
            }

            override fun onAdLoaded(rewardedAd: PAGRewardedAd) {
                rewardedAds[cacheableAdResponse.placementId] = rewardedAd

                notifySuccess(cacheableAdResponse)
            }
        })
    }

    override fun showAd(context: Context, placementId: String, type: PlacementType) {
        // A banner always maps to null, so a banner show always takes the wait-for-load path. A
        // rewarded placement with a stored ad is shown on the main thread; without one, the work
        // moves to a new thread.
        val ad = when (type) {
            PlacementType.VIDEO_INTERSTITIAL -> interstitialAds[placementId]
            PlacementType.VIDEO_REWARDED -> rewardedAds[placementId]
            PlacementType.BANNER -> null
        }
        if (ad == null) {
            // Runs off the caller's thread and waits there for the load result before any show.
            executors.runOnNewThread { loadAfterHandlerReady(placementId, type, context) }
        } else {
            executors.submitToMainThread { super.showAd(context, placementId, type) }
        }
    }

    private fun loadAfterHandlerReady(placementId: String, type: PlacementType, context: Context) {
        // With no cached response, it returns without showing anything or notifying anyone.
        val cacheableAd = metadataRepository.getCachedAd(placementId, type) ?: return
        // Fail goes through handleShowError, which also removes the cached response. Success posts
        // the base show to the main thread, and any other result is ignored.
        registerCallback(cacheableAd) { _, result ->
            if (result is PrivonorResults.Fail) {
                handleShowError(
                    cacheableAd,
                    AdapterException("Pangle Ad handler is null and unable to handle cache")
                )
            } else if (result is PrivonorResults.Success) {
                executors.submitToMainThread {
                    super.showAd(context, placementId, type)
                }
            }
        }
    }

    override fun showInterstitialAd(context: Context, placementId: String) {
        // A missing cached response returns silently. A missing stored ad is reported with a null
        // exception, so the default message is used.
        val cacheableAd = metadataRepository.getCachedAd(placementId, PlacementType.VIDEO_INTERSTITIAL) ?: return
        val interstitialAd = interstitialAds[placementId]
        if (interstitialAd == null) {
            handleShowError(cacheableAd, null)
            return
        }
        // The listener is bound just before showing, so callbacks carry the cached response for
        // this show.
        interstitialAd.setAdInteractionListener(PangleInterstitialListener(this, cacheableAd))
        interstitialAd.show(context.findActivity())
    }

    override fun showRewardedAd(context: Context, placementId: String) {
        val cacheableAd = metadataRepository.getCachedAd(placementId, PlacementType.VIDEO_REWARDED) ?: return
        val rewardedAd = rewardedAds[placementId]
        if (rewardedAd == null) {
            handleShowError(cacheableAd, null)
            return
        }

        // Binds a fresh listener to this show's cached response, as for interstitials.
        rewardedAd.setAdInteractionListener(RewardedInteractionListener(this, cacheableAd))
        rewardedAd.show(context.findActivity())
    }

    fun handleShowError(cacheableAdResponse: CacheableAdResponse, exception: Exception? = null) {
        // Normalizes the error. With null it becomes AdapterLoadError("", "Unable to show Pangle
        // Ad", null). AdapterException("x") becomes AdapterLoadError("", "x", null), and an
        // AdapterLoadError is kept as it is.
        val e = exception as? AdapterLoadError ?: AdapterLoadError("", exception?.message ?: "Unable to show Pangle Ad", null)
        sentryReport.reportError(
            "ERROR_SHOW_AD_BY_ADAPTER",
            e,
            cacheableAdResponse.adResponse,
            extraMap = buildErrorParams(e)
        )
        notifyRepository.notifyFailure(
            AdapterException("Unable to show Ad", e),
            cacheableAdResponse.adResponse.placement.type,
            cacheableAdResponse.placementId
        )
        // Dropping the cached response keeps a failed ad from being offered again for this
        // placement, type and request.
        metadataRepository.removeCachedAd(
            cacheableAdResponse.placementId,
            cacheableAdResponse.adResponse.placement.type,
            cacheableAdResponse.requestId
        )
    }

    fun onAdStarted(cacheableAdResponse: CacheableAdResponse) {
        // Marks the ad shown first, then schedules billing, sends the shown notice and the START
        // event, and finally reports an impression built from the same response.
        metadataRepository.markAdShown(
            cacheableAdResponse.placementId,
            cacheableAdResponse.requestId,
            cacheableAdResponse.adResponse.placement.type
        )
        billingRepository.scheduleNotify(cacheableAdResponse.adResponse)
        notifyRepository.notifyShown(cacheableAdResponse.adResponse)
        eventTrackingRepository.track(TrackingEvent("START"), cacheableAdResponse.adResponse)
        notifyRepository.notifyImpression(metadataRepository.createImpression(cacheableAdResponse.adResponse))
    }

    fun onAdClosed(cacheableAdResponse: CacheableAdResponse) {
        // The cached response is removed before close is notified. The ad object stored in the
        // interstitial or rewarded map is left in place.
        metadataRepository.removeCachedAd(
            cacheableAdResponse.placementId,
            cacheableAdResponse.adResponse.placement.type,
            cacheableAdResponse.requestId
        )
        notifyRepository.notifyClosed(cacheableAdResponse.adResponse)
        eventTrackingRepository.track(
            TrackingEvent("CLOSE"),
            cacheableAdResponse.adResponse
        )
    }

    /**
     * A click only records the CLICKTRACKING event; no notification is sent.
     */
    fun trackClick(cacheableAdResponse: CacheableAdResponse) {
        eventTrackingRepository.track(
            TrackingEvent("CLICKTRACKING"),
            cacheableAdResponse.adResponse
        )
    }
}
