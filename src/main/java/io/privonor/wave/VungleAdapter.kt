/*
 * Connects the ad pipeline to the Vungle SDK. When a VungleAdapterInfo instance arrives, it starts
 * SDK initialization. It loads bid markup for banner and full-screen responses, reports whether an
 * ad can play, and plays full-screen ads. Readiness needs both the base-class state and
 * Vungle.isInitialized(), so accept returns false until initialization succeeds. The base-class
 * flags available, active and loaded track initialization, and listeners queued during it are
 * released by completeWaiting. Load and show failures go to Sentry with Vungle error codes, to
 * failure notification, and, on show, to removal of the cached ad.
 */
package io.privonor.wave

import android.app.Application
import android.content.Context
import android.util.Log
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.Plugin
import com.vungle.warren.Vungle
import com.vungle.warren.VungleApiClient
import com.vungle.warren.VungleBanner
import com.vungle.warren.VungleSettings
import com.vungle.warren.error.VungleException
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorAdapterListener
import io.privonor.wave.sdk.adapter.PrivonorAdaptersType
import io.privonor.wave.sdk.adapter.VungleAdapterInfo
import io.privonor.wave.sdk.banner.PrivonorBannerSize

internal class VungleAdapter(
    val app: Application,
    val metadataRepository: MetadataRepository,
    val billingRepository: BillingNotifier,
    val notifyRepository: NotifyRepository,
    val eventTrackingRepository: EventTrackingRepository,
    val sentryReport: SentryReporter,
    val bannerViewHandler: BannerViewHandler,
) : BaseAdAdapter<VungleAdapterInfo>() {

    private val sdkVersion: String = "22.0.0"

    /**
     * Both the placement id and the banner size are resolved before the type is checked, so a
     * missing vungle block throws NullPointerException even for non-banner types.
     */
    override fun accept(cacheableAdResponse: CacheableAdResponse): Boolean {
        val type = cacheableAdResponse.adResponse.placement.type
        val markup = cacheableAdResponse.adResponse.bid_response.adm
        val placementId = cacheableAdResponse.adResponse.vungle?.placement_id!!
        val bannerSize =
            resolveBannerSize(bannerViewHandler.getBannerSize(cacheableAdResponse.placementId), cacheableAdResponse)
        return when (type) {
            PlacementType.BANNER -> {
                // A banner that is already displayed counts as acceptable without asking Vungle,
                // so a view on screen is not rejected because Banners.canPlayAd reports false.
                isReady() && (bannerViewHandler.isDisplayed(cacheableAdResponse.placementId) || Banners.canPlayAd(
                    placementId, markup, bannerSize.toVungleSize()
                ))
            }

            else -> isReady() && Vungle.canPlayAd(placementId, markup)
        }
    }

    override fun handleBannerAdResponse(cacheableAdResponse: CacheableAdResponse) {
        val markup = cacheableAdResponse.adResponse.bid_response.adm
        val bannerSize =
            resolveBannerSize(bannerViewHandler.getBannerSize(cacheableAdResponse.placementId), cacheableAdResponse)
        val config = BannerAdConfig(bannerSize.toVungleSize())

        // Blank or null markup is reported as a load error before Vungle is called, so the SDK
        // never receives an empty bid.
        if (markup.isNullOrBlank()) {
            handleLoadError(cacheableAdResponse, AdapterException("empty markup"))
            return
        }
        val placementId = cacheableAdResponse.adResponse.vungle?.placement_id!!
        val callback = BannerLoadCallback(this, cacheableAdResponse)
        Banners.loadBanner(placementId, markup, config, callback)
    }

    override fun hideBannerAd(placementId: String) {
        // Only a VungleBanner view is destroyed; a missing entry or any other view type does
        // nothing.
        bannerViewHandler.getEntry(placementId)?.bannerView?.let { (it as? VungleBanner)?.destroyAd() }
    }

    override fun isReady(): Boolean {
        return super.isReady() && Vungle.isInitialized()
    }

    internal fun handleLoadError(
        cacheableAdResponse: CacheableAdResponse,
        throwable: Exception?,
    ) {
        // An existing AdapterLoadError passes through unchanged; anything else is wrapped. For
        // example, AdapterException("empty markup") becomes AdapterLoadError("", "empty markup",
        // cause), and a null throwable gets the default message.
        val error = (throwable as? AdapterLoadError) ?: AdapterLoadError(
            "",
            throwable?.message ?: "Failed to load Vungle Ad",
            throwable,
        )
        sentryReport.reportError(
            "ERROR_HANDLE_LOAD_BY_ADAPTER",
            error,
            cacheableAdResponse.adResponse,
            buildErrorParams(throwable ?: error),
        )
        notifyFailure(cacheableAdResponse, error)
    }

    override fun onAdInstanceChanged(instance: AdapterInfo?, listener: PrivonorAdapterListener?) {
        super.onAdInstanceChanged(instance, listener)
        if (instance !is VungleAdapterInfo)
            return
        // Readiness is read before adInstance is replaced, so the else branch reports the state as
        // it was before this call.
        val hadReadyState = isReady()
        this.adInstance = instance
        // Initialization starts only when the SDK class is present, no initialization is running,
        // and the adapter is not yet ready.
        if (available.get() && !active.get() && !isReady()) {
            this.adInstance?.let { info ->
                active.set(true)
                val setting = VungleSettings.Builder()
                    .disableBannerRefresh()
                    .build()
                val initListener = object : InitCallback {
                    override fun onSuccess() {
                        // Clearing active before completeWaiting lets later instance changes see
                        // that initialization has finished.
                        active.set(false)
                        loaded.set(true)
                        if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                            Log.i("PrivonorWave", "WAVE: Adapter successfully initialized: Vungle")
                        }
                        listener?.onComplete()
                        completeWaiting()
                    }

                    override fun onError(e: VungleException?) {
                        active.set(false)
                        loaded.set(false)
                        Logger.logError("WAVE: Adapter failed to initialize: Vungle")
                        val params = buildErrorParams(e)
                        sentryReport.reportError(
                            "ERROR_INITIALIZE_ADAPTER",
                            AdapterException(
                                "Error initializing Vungle",
                                e
                            ),
                            null,
                            params
                        )
                        Logger.logThrowable(e)
                        listener?.onComplete(e)
                        completeWaiting(e)
                    }

                    // An auto-cache event also clears active, without changing loaded or releasing
                    // waiting listeners.
                    override fun onAutoCacheAdAvailable(placementId: String?) {
                        active.set(false)
                        Logger.logDebug("Vungle Auto cache Ad Available for: $placementId")
                    }
                }
                // The wrapper framework and version are registered before init, so the SDK has
                // them from its first request.
                Plugin.addWrapperInfo(
                    VungleApiClient.WrapperFramework.vunglehbs,
                    sdkVersion
                )
                Vungle.init(
                    info.appId,
                    app,
                    initListener,
                    setting,
                )
            }
        } else {
            // completion when the adapter was already ready, an error without the SDK, and
            // mid-initialization that initialization's result
            if (hadReadyState) {
                // Each case reports exactly once: an adapter that was already ready succeeds at
                // once, a missing SDK fails at once, and a caller that arrives during
                // initialization waits for its result.
                listener?.onComplete()
            } else if (!available.get()) {
                listener?.onComplete(AdapterException("Vungle SDK is not available"))
            } else if (active.get()) {
                // Queued listeners are completed by completeWaiting in onSuccess or onError.
                listener?.let { waitingListeners.add(it) }
            }
        }
    }

    override fun isAvailable(): Boolean {
            // Class.forName throws ClassNotFoundException when the Vungle SDK is not on the
            // classpath; that exception is caught and turned into false.
            val found = try {
                Class.forName("com.vungle.warren.Vungle")
                true
            } catch (e: Exception) {
                Logger.logWarning("tryOptional WARNING", e)
                null
            }
            return found ?: false
        }

    override fun registerCallback(
        cacheableAdResponse: CacheableAdResponse,
        callback: (PlacementType, PrivonorResults<CacheableAdResponse>) -> Unit,
    ) {
        // The callback is stored under the placement id and replaces any earlier one for that
        // placement.
        callbacks[cacheableAdResponse.placementId] = callback

        // Banners go through handleBannerAdResponse before the vungle placement id is read here.
        if (cacheableAdResponse.adResponse.placement.type == PlacementType.BANNER) {
            handleBannerAdResponse(cacheableAdResponse)
            return
        }

        val instanceId = cacheableAdResponse.adResponse.vungle?.placement_id!!
        val markup = cacheableAdResponse.adResponse.bid_response.adm

        if (markup.isNullOrBlank()) {
            handleLoadError(cacheableAdResponse, AdapterException("empty markup"))
            return
        }

        // Full-screen loads also use BannerLoadCallback, so load results from both paths go
        // through the same callback class.
        Vungle.loadAd(
            instanceId,
            markup,
            AdConfig(),
            BannerLoadCallback(this, cacheableAdResponse)
        )
    }

    override fun showAd(context: Context, placementId: String, type: PlacementType) {
        // With no cached ad for this placement and type, nothing is shown or reported.
        val cacheableAdResponse = metadataRepository.getCachedAd(placementId, type)

        cacheableAdResponse?.let {
            val instanceId = cacheableAdResponse.adResponse.vungle?.placement_id
            // A null Vungle placement id is passed as an empty string rather than skipping the
            // call.
            val canPlayAd = Vungle.canPlayAd(
                instanceId.orEmpty(),
                cacheableAdResponse.adResponse.bid_response.adm
            )
            if (canPlayAd) {
                val vunglePlayAdCallback = VunglePlayAdCallback(this, cacheableAdResponse)
                Vungle.playAd(
                    instanceId.orEmpty(),
                    cacheableAdResponse.adResponse.bid_response.adm,
                    AdConfig(),
                    vunglePlayAdCallback
                )
            } else {
                // When the ad cannot play, the failure is only reported to Sentry; listeners are
                // not notified and the cached ad stays.
                sentryReport.reportError(
                    "ERROR_SHOW_AD_BY_ADAPTER",
                    AdapterException("Unable to show Vungle Ad"),
                    cacheableAdResponse.adResponse,
                )
            }
        }
    }

    internal fun handleShowError(
        e: Exception?,
        cacheableAdResponse: CacheableAdResponse,
    ) {
        val error = AdapterException("Unable to show Ad", e)

        val params = buildErrorParams(e)
        sentryReport.reportError(
            "ERROR_SHOW_AD_BY_ADAPTER",
            error,
            cacheableAdResponse.adResponse,
            params,
        )
        notifyRepository.notifyFailure(
            AdapterException("Unable to show Ad", error),
            cacheableAdResponse.adResponse.placement.type,
            cacheableAdResponse.placementId,
        )
        // The cached ad is removed by placement, type and request id, so only the entry that
        // failed is dropped.
        metadataRepository.removeCachedAd(
            cacheableAdResponse.placementId,
            cacheableAdResponse.adResponse.placement.type,
            cacheableAdResponse.requestId,
        )
    }

    override fun buildErrorParams(exception: Exception?): Map<String, String> {
        // Only a VungleException yields error parameters: its code, localized message and bidder
        // name. Every other exception, including null, yields an empty map.
        if (exception is VungleException)
            return mapOf(
                "error.code" to exception.exceptionCode.toString(),
                "error.message" to exception.localizedMessage,
                "bidder.name" to PrivonorAdaptersType.VUNGLE.name,
            )
        return emptyMap()
    }

    /**
     * The when must cover every PrivonorBannerSize, so adding a size requires a branch here.
     */
    fun PrivonorBannerSize.toVungleSize(): AdConfig.AdSize = when (this) {
        // RECTANGLE maps to Vungle's MREC size, and LEADERBOARD maps to BANNER_LEADERBOARD.
        PrivonorBannerSize.BANNER -> AdConfig.AdSize.BANNER
        PrivonorBannerSize.RECTANGLE -> AdConfig.AdSize.VUNGLE_MREC
        PrivonorBannerSize.LEADERBOARD -> AdConfig.AdSize.BANNER_LEADERBOARD
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Display state comes from bannerViewHandler, so only banners tracked there report as showing.
     */
    override fun isShowing(placementId: String) = bannerViewHandler.isDisplayed(placementId)
}
