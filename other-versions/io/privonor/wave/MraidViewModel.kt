/*
 * Plays an MRAID creative and reports what happens to it. setPlacement saves the placement id and
 * type in the SavedStateHandle, then loads the cached ad response (its markup goes to admData) and
 * the placement data as two executor tasks. Web-view callbacks arrive through dispatchMethod,
 * runScript and onPageFinished. Clicks either post their URL to clickUrl directly or go through an
 * S2S click request whose returned URL is posted to clickUrl. The synchronized trackedEvents set
 * makes START, SHOW, BURL and S2S_VIEW act only the first time. restoreState runs from init and
 * replays setPlacement when a placement id was saved.
 */
package io.privonor.wave

import android.app.Application
import android.content.res.Configuration
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.s2s_wrapper.service.v1.ClickResponse
import io.privonor.wave.api.shared.coordinate.v1.Coordinate
import io.privonor.wave.api.shared.orientation.v1.Orientation
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.domain.PrivonorResults
import java.util.Collections

/**
 * [AdPlaybackViewModel] for MRAID creatives.
 *
 * Loads the cached ad response and placement data, tracks
 * `START`/`SHOW`/`CLICKTRACKING`/`CLOSE`/`SKIP` events, issues S2S view and
 * click requests, reports failures and notifies [NotifyRepository] when the
 * ad is shown or an impression happens.
 *
 * @property admData the ad markup of the loaded bid response.
 * @property clickUrl click destination URL to open.
 * @property methodEventLive MRAID commands other than clicks, for the UI to handle.
 * @property pageFinishedSignalLive set when the MRAID page has finished loading.
 * @property loadingFlagLive loading state; set to `false` once the page has finished loading.
 */
class MraidViewModel(
    app: Application,
    metadataRepository: MetadataRepository,
    private val eventTrackingRepository: EventTrackingRepository,
    private val s2sRepository: S2SRepository,
    private val executor: ExecutorManager,
    private val notifyRepository: NotifyRepository,
    private val billingRepository: BillingRepository,
    bridge: MraidScripts,
    private val sentryReport: AdErrorReporter,
    private val stateHandle: SavedStateHandle
) : AdPlaybackViewModel(app, metadataRepository, bridge) {

    /**
     * Written with postValue from fetchAdResponse, which runs inside executor.executeOn.
     */
    private val adm = MutableLiveData<String>()
    val admData: LiveData<String> = adm

    /**
     * Set directly for non-rewarded clicks, and by performClick after a successful S2S click.
     */
    private val clickUrlData = EventLiveData<String>()
    val clickUrl: LiveData<String> = clickUrlData

    /**
     * Receives every MraidCommand except CLICK.
     */
    private val methodEvent = EventLiveData<MraidCommand>()
    val methodEventLive: LiveData<MraidCommand> = methodEvent

    /**
     * Set to null by onPageFinished; only the update itself signals anything, since the value
     * carries no data.
     */
    private val pageFinishedSignal = EventLiveData<String?>()
    val pageFinishedSignalLive: LiveData<String?> = pageFinishedSignal

    private val loadingFlag = EventLiveData<Boolean>()
    val loadingFlagLive: LiveData<Boolean> = loadingFlag

    var closeTime: Long = 0L
    /**
     * Persisted under "notifiedShown" so onPageFinished calls notifyShown at most once, even after
     * the state is restored.
     */
    var notifiedShown: Boolean = false
    var notifiedClosed: Boolean = false

    /**
     * Set by fetchAdResponse and stays null when the repository has no cached response; sendBurl
     * reads it.
     */
    var cachedResponse: CacheableAdResponse? = null

    private val placementData = MutableLiveData<AdStateHolder>()

    /**
     * Re-checked whenever placementData or adm changes, and emits only once both placement data
     * and an ad response exist. Because it is lazy, its sources are attached on first access.
     */
    private val impressionMerger: MediatorLiveData<Pair<AdStateHolder, RequestAdResponse>> by lazy {
        MediatorLiveData<Pair<AdStateHolder, RequestAdResponse>>().apply {
            // Inside apply, this is the mediator itself, so mergeImpression writes the pair to it.
            addSource(placementData) { mergeImpression(this) }
            addSource(adm) { mergeImpression(this) }
        }
    }

    /**
     * Shared by trackEvent, sendBurl and onPageFinished; a name counts as new only when add
     * returns true.
     */
    private val trackedEvents: Lazy<MutableSet<String>> = lazy { Collections.synchronizedSet(mutableSetOf()) }

    init {
        // Must come before restoreState, which falls back to this state when nothing is saved.
        setState(MainViewState(CreativeFormat.MRAID))
        restoreState()
    }

    override fun dispatchMethod(method: MraidCommand, uri: Uri?, eventName: String) {
        // Every command is tracked under eventName before it is handled.
        trackEvent(TrackingEvent(eventName))
        when (method) {
            MraidCommand.CLICK -> {
                // Query values are joined with commas, so "?url=a&url=b" gives "a,b". A null uri
                // gives an empty map, and the method returns at the next line.
                val params = uri?.queryParameterNames
                    ?.associateWith { uri.getQueryParameters(it).joinToString(",") }
                    .orEmpty()

                // The click is dropped without tracking a failure when there is no url parameter
                // or no ad response.
                val url = params["url"] ?: return
                val adResult = adResponse ?: return

                // Rewarded ads route the click through the S2S request and prefer the privonor
                // click_url over the creative's own URL. Other ads open the URL directly.
                if (isRewarded()) {
                    val privonorClickUrl = adResult.bid_response.ext?.privonor_ext?.click_url
                    performClick(privonorClickUrl ?: url)
                } else {
                    clickUrlData.value = url
                }
            }

            else -> {
                // Every non-click command is left to the UI.
                methodEvent.value = method
            }
        }
    }

    override fun runScript(script: String?) {
        val response = adResponse
        val clickUrl = response?.bid_response?.ext?.privonor_ext?.click_url
        // Tracked before the URL is checked, so the click is recorded even when it is then
        // reported as an error.
        trackEvent(TrackingEvent("CLICKTRACKING"))
        if (clickUrl.isNullOrEmpty()) {
            sentryReport.reportError("ERROR_JS_INTERFACE_CLICK", IllegalArgumentException("Click is received from privonor js but no Url"), adResponse)
        } else {
            performClick(clickUrl)
        }
    }

    fun loadPlacementData(placementId: String, placementType: PlacementType) {
        executor.executeOn {
            fetchPlacementData(placementId, placementType)
        }
    }

    fun setPlacement(placementId: String, placementType: PlacementType) {
        // Saved so that restoreState can replay this call; the type is stored as its int value.
        pendingUrl = placementId
        stateHandle["placementId"] = placementId
        stateHandle["placementType"] = placementType.value
        executor.executeOn { fetchAdResponse(placementId, placementType) }
        loadPlacementData(placementId, placementType)
    }

    private fun fetchAdResponse(placementId: String, placementType: PlacementType) {
        // When nothing is cached, adResponse and adm keep their current values.
        cachedResponse = metadataRepository.findAdResponse(placementId, placementType)

        cachedResponse?.let { cache ->
            adResponse = cache.adResponse
            adm.postValue(cache.adResponse.bid_response.adm)
        }
    }

    private fun fetchPlacementData(placementId: String, placementType: PlacementType) {
        // When no placement data exists, nothing is posted, so impressionMerger never emits.
        val data = metadataRepository.findPlacementData(placementId, placementType) ?: return
        placementData.postValue(data)
    }

    private fun mergeImpression(data: MediatorLiveData<Pair<AdStateHolder, RequestAdResponse>>) {
        val metaData = placementData.value
        // Reads adResponse rather than adm's value. For example, if placement data arrives first,
        // this returns; when adm is posted later, both are present and the pair is emitted.
        val response = hasAdResponse()

        if (!response || metaData == null) return
        adResponse?.let { data.value = Pair(metaData, it) }
    }

    fun performClick(url: String) {
        // Does nothing without an ad response. On failure it reports FAIL_S2S_CLICK; on success it
        // posts the URL returned by the server.
        adResponse?.let { response ->
            executor.executeAndObserve(
                request = { requestClick(url, response) },
                callback = { results ->
                    when (results) {
                        is PrivonorResults.Fail -> {
                            sentryReport.reportError("FAIL_S2S_CLICK", results.exception, adResponse)
                        }

                        is PrivonorResults.Success -> {
                            clickUrlData.value = results.result.url
                        }
                    }
                }
            )
        }
    }

    fun getTrackedEvents(): MutableSet<String> {
        // Returns the live set, created on first call; callers add to it directly.
        return trackedEvents.value
    }

    fun restoreState() {
        // Each field keeps its current value when its key is absent, but pendingUrl becomes null.
        closeTime = stateHandle["currentCloseTime"] ?: closeTime
        notifiedShown = stateHandle["notifiedShown"] ?: notifiedShown
        notifiedClosed = stateHandle["notifiedClosed"] ?: notifiedClosed
        state = stateHandle["currentViewState"] ?: state
        pendingUrl = stateHandle["placementId"]

        val placementId = pendingUrl ?: return
        // Reloads only when no ad response is loaded yet.
        if (adResponse == null) {
            // A missing saved type falls back to 0. If fromValue returns null, no reload happens.
            val placementType = PlacementType.fromValue(stateHandle.get<Int>("placementType") ?: 0)
            if (placementType != null) setPlacement(placementId, placementType)
        }
    }

    private fun requestClick(privonorUrl: String, response: RequestAdResponse): ClickResponse {
        return s2sRepository.requestClick(privonorUrl, response)
    }

    fun trackEvent(tracking: TrackingEvent) {
        val eventName = tracking.event
        if (eventName == "START" || eventName == "SHOW") {
            // A second START finds the name already in the set and returns before anything is
            // sent. The name is recorded even if adResponse is null, so it is never sent later.
            if (!(getTrackedEvents().add(eventName))) return
        }
        if (eventName == "IMPRESSION" && hasAdResponse())
            // IMPRESSION also notifies the repository, and only when an ad response exists.
            adResponse?.let { notifyRepository.notifyImpression(createAdImpression(it)) }
        val clickData: TrackRequest.Extras.Click? =
            if (eventName == "SKIP" || eventName == "CLOSE" || eventName == "CLICKTRACKING") TrackRequest.Extras.Click(
                start = Coordinate(startPoint.x, startPoint.y),
                end = Coordinate(endPoint.x, endPoint.y),
                location = getClickLocation(),
                orientation = if (app.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Orientation.LANDSCAPE else Orientation.PORTRAIT,
            ) else null
        // Without an ad response, the event is not sent.
        adResponse?.let { eventTrackingRepository.track(tracking, it, clickData) }
    }

    private fun sendBurl() {
        cachedResponse?.let {
            // Runs on every call, while scheduleNotify runs only the first time, through the BURL
            // key.
            metadataRepository.cacheRequest(
                it.placementId, it.requestId, it.adResponse.placement.type
            )
            val adResponse = it.adResponse
            if (getTrackedEvents().add("BURL")) {
                billingRepository.scheduleNotify(adResponse)
            }
        }
    }

    fun onPageFinished() {
        Logger.logInfo("MraidViewModel#onMraidPageFinished: ")
        executor.executeOn {
            sendBurl()
        }
        // Viewability and the DEFAULT state script are set before the supports script, which
        // reports all five features as unsupported.
        setViewable(true)
        bridgeCommands.value = bridge.stateScript(RenderState.DEFAULT)
        bridgeCommands.value = bridge.setSupportsScript(false, false, false, false, false)
        trackEvent(TrackingEvent("START"))
        // The S2S view is sent once, and only when the bid extension has a view_url.
        if (getTrackedEvents().add("S2S_VIEW")) adResponse?.let { response ->
            response.bid_response.ext?.privonor_ext?.view_url?.let { s2sRepository.sendView(it, response) }
        }
        if (!notifiedShown) {
            notifiedShown = true
            // Persisted so that a restored view model does not notify again.
            stateHandle["notifiedShown"] = true
            adResponse?.let { notifyRepository.notifyShown(it) }
        }

        pageFinishedSignal.value = null
        loadingFlag.value = false
    }
}
