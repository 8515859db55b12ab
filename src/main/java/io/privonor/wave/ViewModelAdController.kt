/*
 * Backs an ad screen as an AndroidViewModel. On construction it restores the cached ad, its ad
 * state and, for VAST creatives, the VAST companion on the executor, and publishes them through
 * LiveData. Interface members come by delegation to the constructor's collaborators, and several
 * overrides forward to the same objects explicitly. Clicks pass through handleClick, which drops
 * clicks while one is in flight. Privonor bids send a server-side click whose callback posts the
 * final URL, while other bids post it at once.
 */
package io.privonor.wave

import android.app.Application
import android.content.res.Configuration
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest.Extras.Click
import io.privonor.wave.api.shared.coordinate.v1.Coordinate
import io.privonor.wave.api.shared.orientation.v1.Orientation
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

internal class ViewModelAdController(
    val app: Application,
    private val metadataRepository: MetadataRepository,
    private val executor: ExecutorManager,
    private val sentry: SentryReporter,
    val stateHandler: AdInteractionState,
    val adManager: AdManager,
    private val notify: AdResponseListener,
) : AndroidViewModel(app),
    AdInteractionState by stateHandler,
    AdManager by adManager,
    AdResponseListener by notify,
    AdErrorReporter by sentry,
    StringResultCallback {

    val adLiveData = EventLiveData<String?>()
    /**
     * Each private mutable LiveData is exposed as a read-only LiveData field, so only this class
     * posts values.
     */
    private val vastLiveData = MutableLiveData<VastCompanion?>()
    val vastData: LiveData<VastCompanion?> = vastLiveData

    private val adStateLiveData = MutableLiveData<TemplatePath>()
    val adStateData: LiveData<TemplatePath> = adStateLiveData

    private val responseLiveData = MutableLiveData<RequestAdResponse>()
    val responseData: LiveData<RequestAdResponse> = responseLiveData

    private val urlLiveData = EventLiveData<String>()
    val urlData: LiveData<String> = urlLiveData

    private val closeEvent = EventLiveData<MraidCommand>()
    val closeData: LiveData<MraidCommand> = closeEvent

    private val clickEvent = EventLiveData<String>()
    val clickData: LiveData<String> = clickEvent

    private val clickResultLiveData = EventLiveData<String?>()
    val clickResultData: LiveData<String?> = clickResultLiveData

    /**
     * Built on the first getClickSettings call from the display density, then reused.
     */
    private val clickSettings = lazy {
        AdViewRects(app.resources.displayMetrics.density)
    }
    /**
     * Makes handleClick ignore further clicks while one is in progress; it is cleared when the
     * click's URL is posted or the server-side click throws.
     */
    private val clickInProgress = AtomicBoolean(false)

    private val errorLiveData = MutableLiveData<Exception>()

    /**
     * reset finishes before the cache restore is queued, so it cannot clear what the restore
     * writes during construction.
     */
    init {
        reset()
        startPreloading()
    }

    /**
     * Runs on the executor, so every LiveData update here uses postValue. With a null id nothing
     * is restored. A missing cached ad posts an error, but ad state and the VAST entry are still
     * loaded.
     */
    private fun restoreFromCache(controller: ViewModelAdController) {
        controller.id?.let { id ->
            controller.getCachedAd(
                id,
                controller.placementType,
            )?.let {
                // Stored in cachedAdRef so getCachedAd and the click path can read it after this
                // task finishes.
                controller.cachedAdRef().set(it)
                val isRewarded = it.adResponse
                    .placement
                    .type == PlacementType.VIDEO_REWARDED
                // markRewarded is called with true exactly for rewarded video placements.
                controller.markRewarded(isRewarded)
                controller.responseLiveData.postValue(it.adResponse)
            } ?: run {
                controller.errorLiveData.postValue(
                    PrivonorException(
                        "FAIL_RETRIEVING_RESPONSE_CACHE",
                        IllegalArgumentException(
                            "Unable to get Data From Cache",
                        ),
                    ),
                )
            }
            controller.metadataRepository
                .loadAdState(
                    id,
                    controller.placementType,
                )?.also {
                    // The state goes both into stateRef and to observers through adStateData.
                    controller.stateRef().set(it)
                    controller.adStateLiveData.postValue(it)
                }

            // The VAST companion is looked up only for VAST creatives; other formats skip it.
            if (controller.creativeFormat == CreativeFormat.VAST) {
                controller.getCachedEntry(id, controller.placementType)?.let {
                    controller.cachedEntryRef().set(it)
                    controller.vastLiveData.postValue(it)
                }
            }
        }
    }

    /**
     * Uses setValue, so LiveData requires this call on the main thread.
     */
    fun close() {
        closeEvent.value = MraidCommand.CLOSE
    }

    fun getClickSettings(): AdViewRects {
        return clickSettings.value
    }

    /**
     * Queues a restore on the executor; callers may run it again to reload from cache.
     */
    fun startPreloading() {
        executor.executeOn {
            restoreFromCache(this)
        }
    }

    /**
     * Returns whatever cachedAdRef holds, which the restore task fills.
     */
    fun getCachedAd(): CacheableAdResponse? {
        return cachedAdRef().get()
    }

    fun getCachedVideoAd(): VastCompanion? {
        return cachedEntryRef().get()
    }

    /**
     * Marks the cached ad as shown in the metadata repository, keyed by placement id, request id
     * and placement type; without a cached ad it does nothing.
     */
    fun trackClick() {
        val cachedAd = getCachedAd() ?: return
        metadataRepository.markAdShown(
            placementId = cachedAd.placementId,
            requestId = cachedAd.requestId,
            placementType = cachedAd.adResponse.placement.type,
        )
    }

    fun handleClick(
        url: String,
        onProcessing: () -> Unit = {},
    ) {
        // A click that arrives while one is in progress is dropped without calling onProcessing.
        if (clickInProgress.get()) return

        clickInProgress.set(true)
        onProcessing()

        val cachedAd = getCachedAd()
        val isPrivonorBid = cachedAd
            ?.adResponse
            ?.isPrivonorBid()

        // Privonor bids send the click server-side and post the URL from the callback. With no cached
        // ad, or a non-Privonor bid, the URL is posted directly.
        if (isPrivonorBid == true) {
            // For Privonor bids the flag stays set here; it is cleared only inside sendS2SClick.
            executor.executeOn {
                sendS2SClick(
                    this,
                    url,
                )
            }
        }
        if (isPrivonorBid == null || isPrivonorBid.not()) {
            clickInProgress.set(false)
            urlLiveData.postValue(url)
        }
    }

    private fun sendS2SClick(controller: ViewModelAdController, url: String) {
        // Relies on the cached ad that handleClick found still being present when this runs on the
        // executor.
        val ext = controller.getCachedAd()!!
            .adResponse
            .bid_response
            .ext
        // The click URL from the Privonor extension takes precedence; otherwise the clicked url is
        // used.
        val clickUrl = ext?.privonor_ext?.click_url ?: url
        try {
            // The callback clears the flag and posts the URL the S2S click reports, which can
            // differ from clickUrl.
            val s2sEvent = S2SClick(url = clickUrl) {
                controller.clickInProgress.set(false)
                controller.urlLiveData.postValue(it.url)
            }
            controller.renderResponse(s2sEvent, controller.cachedAdRef().get()?.adResponse)
        } catch (e: Exception) {
            controller.clickInProgress.set(false)
            controller.clickResultLiveData.postValue(null)
            controller.reportError(
                "FAIL_S2S_CLICK",
                e,
                controller.getCachedAd()!!.adResponse,
                mapOf("privonor.url" to clickUrl),
            )
        }
    }

    /**
     * Tracking always happens first, even when handleClick then drops the click because another is
     * in progress; the result becomes the single tracking URL.
     */
    override fun onResult(result: String) {
        trackEvent(
            ClickTracking(
                eventName = "CLICKTRACKING",
                locationOnScreen = buildClickExtras(toClickLocation(stateHandler.viewState)),
                urls = result?.let(::listOf) ?: emptyList(),
            ),
        )
        handleClick(result ?: "")
    }

    /**
     * Orientation is LANDSCAPE only for a landscape configuration; portrait, square or undefined
     * all map to PORTRAIT.
     */
    fun buildClickExtras(clickLocation: Click.Location): Click {
        return Click(
            startTouch = Coordinate(
                startTouch.x,
                startTouch.y,
            ),
            endTouch = Coordinate(
                endTouch.x,
                endTouch.y,
            ),
            location = clickLocation,
            orientation = if (app.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Orientation.LANDSCAPE else Orientation.PORTRAIT,
        )
    }

    override fun toClickLocation(currentViewState: ViewState): Click.Location {
        return adManager.toClickLocation(currentViewState)
    }

    /**
     * Two-argument lookup into the ad manager's cache, distinct from the no-argument getCachedAd
     * that reads cachedAdRef.
     */
    override fun getCachedAd(
        placementId: String,
        placementType: PlacementType,
    ): CacheableAdResponse? {
        return adManager.getCachedAd(placementId, placementType)
    }

    override fun onAdResponse(adResponse: RequestAdResponse) {
        notify.onAdResponse(adResponse)
    }

    @Throws(IOException::class)
    override fun renderResponse(
        s2SEvent: S2SClick,
        response: RequestAdResponse?,
    ) {
        return adManager.renderResponse(s2SEvent, response)
    }

    override fun trackEvent(trackingEvent: TrackingEvent) {
        return adManager.trackEvent(trackingEvent)
    }

    override fun onVolumeChanged(volume: Float?) {
        notify.onVolumeChanged(volume)
    }

    /**
     * The three optional strings are passed to the reporter unchanged and in order.
     */
    override fun reportError(
        key: String,
        exception: Exception,
        response: RequestAdResponse?,
        s: String?,
        s1: String?,
        s2: String?,
    ) {
        sentry.reportError(key, exception, response, s, s1, s2)
    }

    /**
     * Map variant, used by the S2S click failure path with the attempted URL.
     */
    override fun reportError(
        key: String,
        exception: Exception,
        response: RequestAdResponse?,
        extraMap: Map<String, String>,
    ) {
        sentry.reportError(key, exception, response, extraMap)
    }

    override fun reportEvent(
        key: String,
        message: String,
        response: RequestAdResponse?,
        extraMap: Map<String, String>,
    ) {
        sentry.reportEvent(key, message, response, extraMap)
    }

    override fun markRewarded(rewarded: Boolean) {
        stateHandler.markRewarded(rewarded)
    }
}
