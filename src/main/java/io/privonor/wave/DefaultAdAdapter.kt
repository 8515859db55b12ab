/*
 * Turns cached ad responses into displayed ads. For video placements it preloads MRAID markup into
 * a web view or parses VAST markup. For banners it obtains a web view, sizes it and attaches it.
 * registerCallback is the entry point: it stores the placement's result callback, optionally
 * prepares an install prompt template, then dispatches by placement type. Banner display always
 * goes scheduleBannerDisplay, then renderBannerAd, then notifyBannerLoaded, and a banner counts as
 * shown only while its view entry is VISIBLE. showAd launches WaveAdViewActivity for video
 * placements and reuses the banner path for banners.
 */
package io.privonor.wave

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.widget.FrameLayout
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.third_party.iab.openrtb.v2.APIFramework
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.ui.adview.WaveAdViewActivity
import java.io.File

internal class DefaultAdAdapter(
    val app: Application,
    val metadataRepository: MetadataRepository,
    private val vastLoader: VastLoader,
    private val notifyRepository: NotifyRepository,
    val sentry: SentryReporter,
    val mraidEngine: MraidEngine,
    private val bannerEngine: BannerManager,
    private val bannerViewHandler: BannerViewHandler,
    private val privonorExecutor: ExecutorManager
) : BaseAdAdapter<AdapterInfo>() {

    /**
     * Does nothing unless the handler holds an entry for this placement and that entry is VISIBLE,
     * so hidden banners are never loaded into the engine, reported as shown or marked shown in
     * metadata.
     */
    private fun notifyBannerLoaded(cacheableAd: CacheableAdResponse) {
        val cacheEntry = bannerViewHandler.getEntry(cacheableAd.placementId)
        if (cacheEntry != null) {
            if (cacheEntry.bannerVisibilityState == View.VISIBLE) {
                bannerEngine.loadBanner(cacheableAd)
                notifyRepository.notifyShown(cacheableAd.adResponse)
                metadataRepository.markAdShown(
                    cacheableAd.placementId,
                    cacheableAd.requestId,
                    PlacementType.BANNER,
                )
            }
        }
    }

    /**
     * renderBannerAd sets layout params and attaches views, which Android requires on the main
     * thread, so rendering is always routed through the executor.
     */
    private fun scheduleBannerDisplay(cacheableAd: CacheableAdResponse) {
        privonorExecutor.submitToMainThread {
            renderBannerAd(cacheableAd)
        }
    }

    /**
     * Caps the banner width at the screen width in dp and keeps the banner's own height. For
     * example, a 1080 px screen at density 2.75 is about 392.7 dp wide, so a 320 dp banner keeps
     * 320, while a 728 dp banner is narrowed to about 392.7.
     */
    private fun renderBannerAd(cacheableAd: CacheableAdResponse) {
        val webViewData = bannerEngine.webViews[cacheableAd.placementId]
        // A missing web view is only reported here, and the elvis return below then stops the
        // method, so nothing is attached or notified.
        if (webViewData == null) {
            bannerEngine.sentry.reportEvent(
                "FAIL_LOADING_BANNER",
                message = "providing Webview while not ready",
                cacheableAd.adResponse
            )
        }

        val webView = webViewData?.webView
            ?: return

        val displayMetrics = DimensionConverter.displayMetrics()
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        val rect = Rect(0, 0, width, height)

        val widthInDp = rect.width() / DimensionConverter.displayMetrics().density
        val heightInDp =
            rect.height() / DimensionConverter.displayMetrics().density

        // The Rect and RectF only carry sizes, so decidedWidth starts as the full screen width in
        // dp.
        var decidedWidth = RectF(0f, 0f, widthInDp, heightInDp).width()

        val cacheEntry = bannerViewHandler.getEntry(cacheableAd.placementId)
        // The entry's configured size is passed as null when the handler has no entry for the
        // placement, and the result supplies both the width cap and the height.
        val bannerSize = resolveBannerSize(
            cacheEntry?.config?.bannerSize,
            cacheableAd
        )
        val bannerWidth = bannerSize.width

        // Equal widths also take the banner width; only a banner wider than the screen keeps the
        // screen width.
        if (bannerWidth <= decidedWidth) {
            decidedWidth = bannerWidth.toFloat()
        }

        Logger.logInfo("DefaultAdAdapter#showBannerAd: decidedWidth is: $decidedWidth")

        // The sizes were worked out in dp and are converted back to pixels for the FrameLayout
        // params.
        val widthPx = DimensionConverter.dpToPx(decidedWidth)
        val heightPx = DimensionConverter.dpToPx(bannerSize.height.toFloat())

        webView.layoutParams = FrameLayout.LayoutParams(
            widthPx,
            heightPx
        )

        // The sized web view is attached under its placement id before the handler processes that
        // placement's view.
        bannerViewHandler.attachBannerView(cacheableAd.placementId, webView)
        bannerViewHandler.handleAdapterBannerView(cacheableAd.placementId)

        // After attaching, a visible banner is reported right away; a hidden one waits for
        // onBannerAdShown.
        if (cacheEntry != null) {
            if (cacheEntry.bannerVisibilityState == View.VISIBLE) {
                notifyBannerLoaded(cacheableAd)
            }
        }
    }

    /**
     * Starts an MRAID preload only for MRAID_2 bids, and only while the engine is not busy; while
     * it is busy, no preload is started here. Returns true for every response, whatever its API.
     */
    override fun accept(cacheableAdResponse: CacheableAdResponse): Boolean {
        if (cacheableAdResponse.adResponse.bid_response.api == APIFramework.MRAID_2
            && !mraidEngine.isBusy()
        ) {
            mraidEngine.loadWebView {
                mraidEngine.preloadData(
                    cacheableAdResponse.adResponse.bid_response.adm,
                    cacheableAdResponse.adResponse
                )
            }
        }

        return true
    }

    override fun registerCallback(
        cacheableAdResponse: CacheableAdResponse,
        callback: (placementType: PlacementType, privonorResult: PrivonorResults<CacheableAdResponse>) -> Unit
    ) {
        // Keyed by placement id, so registering again for the same placement replaces the earlier
        // callback.
        callbacks[cacheableAdResponse.placementId] = callback

        // Handle install prompt template
        val adResponse = cacheableAdResponse.adResponse
        // The template is cached under filesDir/privonor/media, named after its URL. An existing
        // file is handed to the callback at once. Otherwise it is downloaded, but only when
        // SdkHolder is initialized; if not, the call only logs. A blank URL does nothing.
        adResponse.bid_response.ext?.privonor_ext?.install_prompt?.let { installPrompt ->
            val templateUrl = installPrompt.template_url
            val templateCallback = InstallPromptCallback(installPrompt, this)
            if (!templateUrl.isNullOrBlank()) {
                // The same URL always yields the same file name, which is what makes the exists
                // check below a cache hit.
                val fileName = URLUtil.guessFileName(templateUrl, null, "text/html")
                val mediaDirectory = app.filesDir.absolutePath + "/privonor/media"
                val outputFile = File(mediaDirectory, fileName)
                if (outputFile.exists()) {
                    Logger.logInfo("PrivonorDownloader#downloadInstallPromptTemplate: template file $fileName exist")
                    templateCallback.invoke(adResponse.placement, outputFile.absolutePath)
                } else {
                    val provider = SdkHolder
                    if (provider.isInitialized()) {
                        provider.httpClient.downloadAsync(
                            templateUrl,
                            ResponseHtmlDownloadCallback(provider, adResponse, fileName, templateCallback)
                        )
                    } else if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                        Log.i("PrivonorWave", "Please make sure you call PrivonorWave.initialize(applicationContext);")
                    }
                }
            }
        }

        // Placement types other than video and banner get no handling here, so their stored
        // callback receives no result from this method.
        when (cacheableAdResponse.adResponse.placement.type) {
            PlacementType.VIDEO_INTERSTITIAL, PlacementType.VIDEO_REWARDED -> handleVastAd(
                cacheableAdResponse
            )

            PlacementType.BANNER -> handleBannerAdResponse(cacheableAdResponse)
            else -> {}
        }
    }

    // region VastAd Handler
    /**
     * Handle REWARDED or INTERSTITIAL ads
     */
    private fun handleVastAd(cacheableAdResponse: CacheableAdResponse) {
        // MRAID_2 goes through the web view and MraidPreloadTask; any other API is parsed as
        // VAST.
        when (cacheableAdResponse.adResponse.bid_response.api) {
            APIFramework.MRAID_2 -> {
                // MraidPreloadTask runs only once the engine's loadWebView invokes this lambda.
                mraidEngine.loadWebView(true) {
                    MraidPreloadTask(
                        this,
                        cacheableAdResponse
                    ).invoke()
                }
            }

            else -> {
                Logger.logInfo(
                    "handleVastAd: Vast response received"
                )

                val adResponse = cacheableAdResponse.adResponse

                // Empty markup is reported and never parsed, so VastProcessCallback is not created
                // for this response; the load fails.
                if (adResponse.bid_response.adm.isEmpty()) {
                    sentry.reportError(
                        "VAST_PROCESS_ERROR",
                        PrivonorException("adm is empty"),
                        cacheableAdResponse.adResponse
                    )
                    notifyFailure(cacheableAdResponse, PrivonorException("adm is empty"))
                } else {
                    // VastProcessCallback gets both the response and this adapter, so that it can
                    // report the parse result back against the response.
                    vastLoader.parseVast(
                        adResponse.bid_response.adm,
                        callback = VastProcessCallback(cacheableAdResponse, this)
                    )
                }
            }
        }
    }

    /**
     * Handle BANNER ads
     */
    override fun handleBannerAdResponse(cacheableAdResponse: CacheableAdResponse) {
        // Responses whose placement is not BANNER are silently ignored. All banner work happens in
        // the completion lambda, so if getOrCreateWebView never invokes it, nothing is displayed
        // and no success is reported.
        cacheableAdResponse.takeIf { it.adResponse.placement.type == PlacementType.BANNER }
            ?.let {
                bannerEngine.getOrCreateWebView(
                    cacheableAdResponse.placementId
                ) {
                    showing.set(true)
                    scheduleBannerDisplay(cacheableAdResponse)
                    notifySuccess(cacheableAdResponse)
                }
            }
    }
    // endregion

    override fun showAd(
        context: Context,
        placementId: String,
        placementType: PlacementType
    ) {
        when (placementType) {
            PlacementType.VIDEO_REWARDED, PlacementType.VIDEO_INTERSTITIAL -> {
                val ad = metadataRepository.getCachedAd(placementId, placementType)
                // With no cached ad the API is null and the view type falls back to VAST, and the
                // activity is still started.
                val viewType: CreativeFormat = when (ad?.adResponse?.bid_response?.api) {
                    APIFramework.MRAID_2 -> CreativeFormat.MRAID
                    else -> CreativeFormat.VAST
                }
                // The activity reads the view type, placement id and placement type from these
                // extras, so the key strings must stay identical on both sides.
                context.startActivity(
                    Intent(context, WaveAdViewActivity::class.java).apply {
                        putExtra(
                            "adViewType",
                            viewType.name
                        )
                        putExtra(
                            "Privonor_Ad_Placement_Id",
                            placementId
                        )
                        putExtra(
                            "Privonor_Ad_Placement_Type",
                            placementType.value
                        )
                    }
                )
            }

            PlacementType.BANNER -> {
                showBannerAd(placementId)
            }

            else -> {}
        }
    }

    // region Banner Implementation
    override fun showBannerAd(placementId: String) {
        val placementType = PlacementType.BANNER
        // Banners are only ever shown from the metadata cache; the ad is not requested again here.
        val ad = metadataRepository.getCachedAd(placementId, placementType)

        if (ad == null) {
            val privonorException = PrivonorException("Unable to load banner Ad")
            // No ad response exists on this path, so null is passed and the placement is
            // identified through the extra map and the failure notification instead.
            sentry.reportError(
                "FAIL_SHOWING_BANNER",
                privonorException,
                null,
                mapOf(
                    "placement.id" to placementId,
                    "placement.type" to placementType.toString(),
                )
            )
            notifyRepository.notifyFailure(
                exception = privonorException,
                placementType = placementType,
                placementId = placementId
            )
            return
        } else {
            scheduleBannerDisplay(ad)
        }
    }

    override fun hideBannerAd(placementId: String) {
        // Only clears the showing flag; the attached web view stays in place and the placementId
        // is not used.
        showing.set(false)
    }

    override fun onBannerAdShown(placementId: String) {
        // Reruns the visibility-gated notification for the cached banner and is a no-op when no
        // banner is cached for the placement.
        metadataRepository.getCachedAd(placementId, PlacementType.BANNER)?.let {
            notifyBannerLoaded(it)
        }
    }
    // endregion

    override fun isAvailable(): Boolean {
        // Always available and ready, whatever the adapter's state.
        return true
    }

    override fun isReady(): Boolean {
        return true
    }
}
