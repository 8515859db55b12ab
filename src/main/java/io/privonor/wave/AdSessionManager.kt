package io.privonor.wave

import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the ad of one full-screen session with its companion and install prompt, and hands its
 * events on to tracking, billing, S2S and the publisher's listeners.
 */
internal open class AdSessionManager(
    private val metadataRepository: MetadataRepository,
    private val billingRepository: BillingNotifier,
    private val eventTrackingRepository: EventTrackingRepository,
    private val s2sRepository: S2SRepository,
    private val notifyRepository: NotifyRepository
) : AdManager {

    private val cachedAd = AtomicReference<CacheableAdResponse?>()
    private val cachedEntry = AtomicReference<VastCompanion?>()
    private val installPrompt = AtomicReference<TemplatePath>()

    override fun cachedAdRef(): AtomicReference<CacheableAdResponse?> = cachedAd

    override fun cachedEntryRef(): AtomicReference<VastCompanion?> = cachedEntry

    override fun stateRef(): AtomicReference<TemplatePath> = installPrompt

    /**
     * True when an end card with at least one resource exists.
     */
    override fun isReady(): Boolean = cachedEntryRef().get()?.hasNoResources() == false

    /**
     * True when an install prompt exists.
     */
    override val isShowing: Boolean
        get() = stateRef().get() != null

    override fun getCachedAd(placementId: String, placementType: PlacementType): CacheableAdResponse? =
        metadataRepository.getCachedAd(placementId, placementType)

    /**
     * The companion saved at load: from memory, else from the shared preferences.
     */
    override fun getCachedEntry(placementId: String, placementType: PlacementType): VastCompanion? {
        val key = AdKeyBuilder.buildCompanionKey(placementId, placementType.name)
        return MetadataRepository.companions[key]
            ?: metadataRepository.sharedPrefRepository.getPrefs().getString(key, null)
                ?.let { VastCompanion.serializer.fromJson(it) }
    }

    override fun trackEvent(event: TrackingEvent) {
        // Nothing is tracked without a cached ad.
        val response = cachedAdRef().get()?.adResponse ?: return
        when (event) {
            is ClickTracking -> eventTrackingRepository.track(event, response, click = event.locationOnScreen)
            is ShowTracking -> eventTrackingRepository.track(
                event, response, show = TrackRequest.Extras.Show(event.location)
            )
            else -> eventTrackingRepository.track(event, response)
        }
        if (event.event == "IMPRESSION") {
            notifyRepository.notifyImpression(metadataRepository.createImpression(response))
        }
    }

    /**
     * The MRAID page is visible: billing, S2S view, impression data and START, as
     * AdResponseTracker does for banners.
     */
    override fun onPageShown(response: RequestAdResponse) {
        billingRepository.scheduleNotify(response)
        response.bid_response.ext?.privonor_ext?.view_url?.let { s2sRepository.sendView(it, response) }
        notifyRepository.notifyImpression(metadataRepository.createImpression(response))
        eventTrackingRepository.track(TrackingEvent("START"), response)
    }

    /**
     * The video has started: billing, S2S view and the bid's impression trackers.
     */
    override fun onVideoStarted(response: RequestAdResponse) {
        billingRepository.scheduleNotify(response)
        response.bid_response.ext?.privonor_ext?.view_url?.let { s2sRepository.sendView(it, response) }
        eventTrackingRepository.trackImpressions(response.bid_response.ext?.imptrackers ?: emptyList())
    }

    /**
     * Blocking: sends the click to the S2S service and hands its answer to the event's callback.
     */
    @Throws(IOException::class)
    override fun renderResponse(state: S2SClick, response: RequestAdResponse?) {
        response?.let { state.response(s2sRepository.requestClick(state.url, it)) }
    }

    override fun toClickLocation(state: ViewState): TrackRequest.Extras.Click.Location = when (state) {
        EndCardState -> TrackRequest.Extras.Click.Location.ENDCARD
        InstallPromptState -> TrackRequest.Extras.Click.Location.INSTALL_PROMPT
        else -> TrackRequest.Extras.Click.Location.VIDEO
    }
}
