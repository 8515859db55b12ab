/*
 * Connects cached ad responses to the Audience Network SDK for banner, interstitial and rewarded
 * placements. onAdInstanceChanged initializes the SDK once and queues listeners during
 * initialization, and isReady depends on that outcome. The handle*AdResponse overrides load each
 * bid's adm into SDK ad objects, kept per placement id in two maps or in a banner view attached to
 * bannerViewHandler. The show methods look up the cached response in metadataRepository and show
 * only a loaded, non-invalidated ad. The listener objects built here receive this adapter and call
 * back into its handle* and track* methods, which update the repositories, event tracking and
 * base-class notifications.
 */
package io.privonor.wave

import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.RewardedVideoAd
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.sdk.PrivonorAdapterListener
import io.privonor.wave.sdk.adapter.PrivonorAdaptersType
import io.privonor.wave.sdk.adapter.MetaAdapterInfo
import io.privonor.wave.sdk.banner.PrivonorBannerPosition
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import java.util.concurrent.ConcurrentHashMap

internal class MetaAdapter(
    val applicationContext: Application,
    val metadataRepository: MetadataRepository,
    val billingRepository: BillingNotifier,
    val notifyRepository: NotifyRepository,
    val eventTrackingRepository: EventTrackingRepository,
    val sentryReport: AdErrorReporter,
    val bannerViewHandler: BannerViewHandler,
) : BaseAdAdapter<MetaAdapterInfo>() {

    /**
     * Holds one SDK interstitial object per placement id. getInterstitialAd creates it on first
     * use, and every later load and show for that placement reuses it.
     */
    val interstitialHandlers: ConcurrentHashMap<String, InterstitialAd> by lazy { ConcurrentHashMap() }
    /**
     * The rewarded counterpart of interstitialHandlers, filled by getRewardedAd.
     */
    val rewardedHandlers: LinkedHashMap<String, RewardedVideoAd> by lazy { LinkedHashMap() }

    /**
     * Decides whether a cached response can be served now. Full-screen types need a ready adapter
     * plus an SDK ad that is loaded and not invalidated. A banner needs only readiness, because
     * its view is built when the response is handled.
     */
    override fun accept(cacheableAdResponse: CacheableAdResponse): Boolean {
        return when (cacheableAdResponse.adResponse.placement.type) {
            // getInterstitialAd creates the SDK object if the placement has none. A new object is
            // not loaded, so the response is rejected.
            PlacementType.VIDEO_INTERSTITIAL -> isReady() && getInterstitialAd(cacheableAdResponse).isAdLoaded && !getInterstitialAd(
                cacheableAdResponse
            ).isAdInvalidated
            PlacementType.BANNER -> isReady()
            PlacementType.VIDEO_REWARDED -> isReady() && getRewardedAd(cacheableAdResponse).isAdLoaded && !getRewardedAd(
                cacheableAdResponse
            ).isAdInvalidated
        }
    }

    override fun isAvailable(): Boolean {
        // The Meta SDK is an optional dependency, so probe for it at runtime
        val result: Boolean? = try {
            Class.forName("com.facebook.ads.AudienceNetworkAds")
            true
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            null
        }
        // The result is true only when the class loads; a caught failure is logged and gives
        // false.
        return result ?: false
    }

    override fun isReady(): Boolean {
        // Both the base-class checks and the SDK's own initialized flag for this application
        // context must hold.
        return super.isReady() && AudienceNetworkAds.isInitialized(applicationContext)
    }

    override fun onAdInstanceChanged(
        instance: AdapterInfo?,
        listener: PrivonorAdapterListener?
    ) {
        super.onAdInstanceChanged(instance, listener)
        // Any other adapter info type leaves this adapter's state unchanged after the base call.
        if (instance !is MetaAdapterInfo) {
            return
        }
        adInstance = instance
        val ready = isReady()
        // Initialization is skipped if the SDK class is absent, an initialization is already
        // running, or the SDK is already initialized. The listener completes here when ready, with
        // an error without the SDK, and mid-initialization with that initialization's result.
        if (!available.get() || active.get() || ready) {
            if (ready) listener?.onComplete()
            else if (!available.get()) listener?.onComplete(PrivonorException("Meta SDK is not available"))
            else listener?.let { waitingListeners.add(it) }
            return
        }
        adInstance?.let {
            // active is raised before initialize() and lowered first in the callback. Calls that
            // arrive in between queue their listener instead of starting a second initialization.
            active.set(true)
            AudienceNetworkAds.buildInitSettings(applicationContext)
                .withInitListener { result ->
                    active.set(false)
                    // After a failure, active is false and the SDK is not initialized. A later
                    // instance change therefore runs initialization again.
                    loaded.set(result.isSuccess)
                    if (result.isSuccess) {
                        if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                            Log.i("PrivonorWave", "WAVE: Adapter successfully initialized: Meta")
                        }
                        // The caller's listener completes before any listeners queued while
                        // initialization ran.
                        listener?.onComplete()
                        completeWaiting()
                    } else {
                        if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                            Log.i("PrivonorWave", "WAVE: Adapter failed to initialize: Meta")
                        }
                        val errorMessage = result.message ?: "error initializing Meta Adapter"
                        val error = PrivonorException(errorMessage)

                        // The failure goes to the error reporter, tagged with its message and the
                        // adapter name, before any listener is told.
                        sentryReport.reportError(
                            "ERROR_INITIALIZE_ADAPTER",
                            error,
                            null,
                            mapOf(
                                "error.message" to errorMessage,
                                "bidder.name" to PrivonorAdaptersType.META.name
                            )
                        )

                        listener?.onComplete(error)
                        completeWaiting(error)
                    }
                }
                .initialize()
        }
    }

    /**
     * Destroys the placement's SDK banner view. An entry holding another view type, or no entry at
     * all, is ignored, and the entry stays registered with bannerViewHandler.
     */
    override fun hideBannerAd(placementId: String) {
        bannerViewHandler.getEntry(placementId)?.let {
            it.bannerView as? AdView
        }?.destroy()
    }

    override fun showBannerAd(placementId: String) {
        bannerViewHandler.handleAdapterBannerView(placementId)
    }

    override fun onBannerAdShown(placementId: String) {
        // If no banner response is cached for the placement, nothing happens; otherwise the view
        // is shown and then the start bookkeeping runs.
        metadataRepository.getCachedAd(
            placementId,
            PlacementType.BANNER
        )?.let { cacheableAdResponse ->
            showBannerAd(cacheableAdResponse.placementId)
            handleStart(cacheableAdResponse)
        }
    }

    override fun isShowing(placementId: String): Boolean {
        return bannerViewHandler.isDisplayed(placementId)
    }

    override fun showInterstitialAd(context: Context, placementId: String) {
        metadataRepository.getCachedAd(placementId, PlacementType.VIDEO_INTERSTITIAL)
            ?.let {
                // The call does nothing when no response is cached or the SDK ad is not loaded or
                // already invalidated.
                if (getInterstitialAd(it).isAdLoaded && !getInterstitialAd(it).isAdInvalidated) {
                    getInterstitialAd(it).show()
                    // The IMPRESSION event is tracked right after show() is called.
                    trackImpression(it)
                }
            }
    }

    override fun showRewardedAd(context: Context, placementId: String) {
        metadataRepository.getCachedAd(placementId, PlacementType.VIDEO_REWARDED)
            ?.let {
                // These are the same checks and tracking as showInterstitialAd, applied to the
                // placement's rewarded object.
                if (getRewardedAd(it).isAdLoaded && !getRewardedAd(it).isAdInvalidated) {
                    getRewardedAd(it).show()
                    trackImpression(it)
                }
            }
    }

    override fun handleBannerAdResponse(cacheableAdResponse: CacheableAdResponse) {
        // The placement's banner entry supplies size, host activity and position. With no entry,
        // the size comes from resolveBannerSize alone and the position defaults to BOTTOM.
        val bannerViewEntry = bannerViewHandler.getEntry(cacheableAdResponse.placementId)
        val bannerSize = resolveBannerSize(bannerViewEntry?.config?.bannerSize, cacheableAdResponse)
        // context is null when there is no entry or the host reference yields nothing, and it is
        // passed to AdView as it is.
        val context = bannerViewEntry?.bannerHostActivity?.get()
        val bannerPosition = bannerViewEntry?.config?.bannerPosition ?: PrivonorBannerPosition.BOTTOM
        val adResponse = cacheableAdResponse.adResponse
        val adm = adResponse.bid_response.adm
        // adResponse.meta must be non-null here; its placement_id names the SDK placement.
        val bannerView = adResponse.meta!!.let {

            // Meta sizes fix only the height, for example 50 for `BANNER` and 250 for
            // `RECTANGLE`. The frame size comes from the layout params below.
            val adSize = when (bannerSize) {
                PrivonorBannerSize.BANNER -> AdSize.BANNER_HEIGHT_50
                PrivonorBannerSize.RECTANGLE -> AdSize.RECTANGLE_HEIGHT_250
                PrivonorBannerSize.LEADERBOARD -> AdSize.BANNER_HEIGHT_90
                else -> throw NoWhenBranchMatchedException()
            }

            AdView(
                context,
                it.placement_id,
                adSize
            )

        }.apply {
            gravity = bannerPosition.toGravity()
            // The frame takes both dimensions of bannerSize, converted from dp to pixels, while
            // adSize only sets the SDK height.
            layoutParams = FrameLayout.LayoutParams(
                DimensionConverter.dpToPx(bannerSize.width.toFloat()),
                DimensionConverter.dpToPx(bannerSize.height.toFloat())
            )
        }

        // The view is registered under the placement id before loading starts, and hideBannerAd
        // and showBannerAd find it there.
        bannerViewHandler.attachBannerView(
            cacheableAdResponse.placementId,
            bannerView
        )

        bannerView.loadAd(
            bannerView.buildLoadAdConfig()
                .withBid(adm)
                .withAdListener(MetaBannerAdListener(this@MetaAdapter, cacheableAdResponse))
                .build()
        )
    }

    /**
     * Returns the cached object for the placement id, or creates one from the response's meta
     * placement_id, which must then be non-null. For example, a second response for the same
     * placement id reuses the first object and its SDK placement.
     */
    fun getInterstitialAd(cacheableAdResponse: CacheableAdResponse): InterstitialAd {
        return interstitialHandlers.getOrPut(cacheableAdResponse.placementId) {
            InterstitialAd(
                applicationContext,
                cacheableAdResponse.adResponse.meta!!.placement_id
            )
        }
    }

    override fun handleInterstitialAdResponse(cacheableAdResponse: CacheableAdResponse) {
        val adm = cacheableAdResponse.adResponse.bid_response.adm

        // Both getInterstitialAd calls return the same cached object, so the load config is built
        // on the ad that loads it.
        getInterstitialAd(cacheableAdResponse)
            .loadAd(
                getInterstitialAd(cacheableAdResponse).buildLoadAdConfig()
                    .withAdListener(
                        MetaInterstitialListener(this@MetaAdapter, cacheableAdResponse)
                    ).withBid(adm)
                    .build()
            )
    }

    /**
     * Caches rewarded objects the same way as getInterstitialAd, with the same non-null meta
     * requirement on creation.
     */
    fun getRewardedAd(cacheableAdResponse: CacheableAdResponse): RewardedVideoAd {
        return rewardedHandlers.getOrPut(cacheableAdResponse.placementId) {
            RewardedVideoAd(
                applicationContext,
                cacheableAdResponse.adResponse.meta!!.placement_id
            )
        }
    }

    override fun handleRewardedAdResponse(cacheableAdResponse: CacheableAdResponse) {
        val adm = cacheableAdResponse.adResponse.bid_response.adm

        getRewardedAd(cacheableAdResponse).loadAd(
            getRewardedAd(cacheableAdResponse).buildLoadAdConfig()
                .withAdListener(
                    MetaRewardedAdListener(this@MetaAdapter, cacheableAdResponse)
                ).withBid(adm).build()
        )
    }

    /**
     * Start bookkeeping for a shown ad: the cache entry is marked shown by placement, request id
     * and type. Then billing is scheduled, shown is notified and START is tracked. The impression
     * built by metadataRepository is reported last.
     */
    fun handleStart(cacheableAdResponse: CacheableAdResponse) {
        val adResponse = cacheableAdResponse.adResponse
        metadataRepository.markAdShown(
            cacheableAdResponse.placementId,
            cacheableAdResponse.requestId,
            adResponse.placement.type
        )
        billingRepository.scheduleNotify(adResponse)
        notifyRepository.notifyShown(adResponse)

        eventTrackingRepository.track(TrackingEvent("START"), adResponse)
        notifyRepository.notifyImpression(
            metadataRepository.createImpression(adResponse)
        )
    }

    /**
     * This IMPRESSION tracking event is separate from the impression that handleStart reports
     * through notifyRepository.
     */
    fun trackImpression(cacheableAdResponse: CacheableAdResponse) {
        eventTrackingRepository.track(TrackingEvent("IMPRESSION"), cacheableAdResponse.adResponse)
    }

    fun trackClick(cacheableAdResponse: CacheableAdResponse) {
        eventTrackingRepository.track(TrackingEvent("CLICKTRACKING"), cacheableAdResponse.adResponse)
    }

    /**
     * For banners this also displays the view through showBannerAd. Every type then reports
     * success through notifySuccess.
     */
    fun handleCompletion(cacheableAdResponse: CacheableAdResponse) {
        if (cacheableAdResponse.adResponse.placement.type == PlacementType.BANNER) {
            showBannerAd(cacheableAdResponse.placementId)
        }
        notifySuccess(cacheableAdResponse)
    }

    /**
     * Removes the cached response keyed by placement, type and request id, then notifies closed
     * and tracks CLOSE. The SDK object in interstitialHandlers or rewardedHandlers is kept, so the
     * next load for the placement reuses it.
     */
    fun handleClose(cacheableAdResponse: CacheableAdResponse) {
        val adResponse = cacheableAdResponse.adResponse
        metadataRepository.removeCachedAd(
            cacheableAdResponse.placementId,
            adResponse.placement.type,
            cacheableAdResponse.requestId
        )
        notifyRepository.notifyClosed(adResponse)
        eventTrackingRepository.track(TrackingEvent("CLOSE"), adResponse)
    }

    fun handleStartNonBanner(cacheableAdResponse: CacheableAdResponse) {
        // Banners are skipped because they get handleStart from onBannerAdShown.
        if (cacheableAdResponse.adResponse.placement.type != PlacementType.BANNER) {
            handleStart(cacheableAdResponse)
        }
    }

    fun handleLoadError(
        cacheableAdResponse: CacheableAdResponse,
        privonorException: Exception,
        additionalTags: Map<String, String>
    ) {
        // The exception and the caller's tags are reported under one key, and the same exception
        // then goes to notifyFailure.
        sentryReport.reportError(
            key = "ERROR_HANDLE_LOAD_BY_ADAPTER",
            exception = privonorException,
            response = cacheableAdResponse.adResponse,
            extraMap = additionalTags
        )

        notifyFailure(cacheableAdResponse, privonorException)
    }
}
