/*
 * Plays a cached VAST video ad and its companion end card for one placement, and reports results
 * to the UI through LiveData. startPlacement saves the placement ID and type in the
 * SavedStateHandle, then starts three background loads: the cached ad with its parsed media model,
 * the companion, and the placement metadata. Their results come back via postValue, and
 * mergedPlacementData pairs the placement metadata with the ad response once both exist. Playback
 * callbacks, page-finished and MRAID commands go through handleTrackingEvent and handleClick to
 * the event, S2S, billing and notify repositories. The once-only shown and closed flags are
 * persisted so restoreState, run from init, can resume without repeating them.
 */
package io.privonor.wave

import android.app.Application
import android.content.res.Configuration
import android.net.Uri
import android.webkit.URLUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.shared.coordinate.v1.Coordinate
import io.privonor.wave.api.shared.orientation.v1.Orientation
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.domain.PrivonorResults
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SentryReporter interface methods are delegated to the injected sentry instance, so this view
 * model can be passed wherever a SentryReporter is expected.
 */
internal class VastPlaybackViewModel(
    app: Application,
    metadataRepository: MetadataRepository,
    private val eventRepository: EventTrackingRepository,
    private val billingRepository: BillingRepository,
    private val s2sRepository: S2SRepository,
    private val notifyRepository: NotifyRepository,
    private val executor: TaskExecutors,
    private val sentry: SentryReporter,
    private val stateHandle: SavedStateHandle,
    bridge: MraidScripts,

    ) : AdPlaybackViewModel(
    app = app,
    metadataRepository = metadataRepository,
    mraidBridge = bridge
), SentryReporter by sentry {

    /**
     * Holds the parsed media model from prepareAd. It is set on a background thread before the
     * model is posted to mutableState.
     */
    private var currentAdState: MediaModel? = null
    /**
     * The companion used for the end card and companion clicks. It is kept even when it has no
     * resources, although it is then not published.
     */
    private var currentAd: VastCompanion? = null
    private val errorEvent = MutableLiveData<AdapterException>()
    val error: LiveData<AdapterException> = errorEvent
    private var closeTime: Long = 0

    private val mutableState = MutableLiveData<MediaModel>()
    val vastModel: LiveData<MediaModel> = mutableState

    private val mutableResourceType = MutableLiveData<String>()
    val resourceType: LiveData<String> = mutableResourceType

    private val mutableAd = MutableLiveData<VastCompanion>()
    val ad: LiveData<VastCompanion> = mutableAd

    private val pageFinishedEvent = EventLiveData<String>()
    val pageFinished: LiveData<String> = pageFinishedEvent

    private val mutablePlacementData = MutableLiveData<AdStateHolder>()
    /**
     * Sources attach only when this property is first read, because it is lazy. Each emission from
     * either source re-runs the merge, which emits only when both halves are present.
     */
    val mergedPlacementData: MediatorLiveData<Pair<AdStateHolder?, RequestAdResponse?>> by lazy {
        MediatorLiveData<Pair<AdStateHolder?, RequestAdResponse?>>().apply {
            addSource(mutablePlacementData) { mergePlacementData(this) }
            addSource(mutableState) { mergePlacementData(this) }
        }
    }

    private val clickUrlEvent = EventLiveData<String>()
    val clickUrl: LiveData<String> = clickUrlEvent

    private val fallbackClickUrlEvent = EventLiveData<String>()
    val fallbackClickUrl: LiveData<String> = fallbackClickUrlEvent

    private var duration = 0
    /**
     * Blocks overlapping rewarded click requests until the S2S call returns success or failure.
     */
    private val clickInProgress = AtomicBoolean(false)

    private val htmlAdProcessor by lazy { VastParser(MediaFilePicker(getApplication())) }
    /**
     * Lets only the first queued tracking request start a send. It is never set back to false in
     * this class.
     */
    private val trackingInProgress = AtomicBoolean(false)
    /**
     * Together with notifiedClosed, this flag is mirrored into the SavedStateHandle so the shown
     * and closed notices fire at most once across recreation.
     */
    private var notifiedShown: Boolean = false
    private var notifiedClosed: Boolean = false

    private fun loadAd(placementId: String, placementType: PlacementType) {
        val vastCompanion = metadataRepository.getVastCompanion(placementId, placementType)
            ?: return
        currentAd = vastCompanion
        // A companion with no resources is kept in currentAd but not posted, so observers of ad
        // never receive it.
        if (vastCompanion.hasNoResources()) {
            return
        }
        mutableAd.postValue(currentAd)
    }

    private fun loadPlacementInfo(placementId: String, placementType: PlacementType) {
        val placementData = metadataRepository.getPlacementData(placementId, placementType)
            ?: return
        mutablePlacementData.postValue(placementData)
    }

    private fun prepareAd(placementId: String, placementType: PlacementType) {
        // Marks the ad shown as soon as it is taken from the cache. The placement type passed
        // comes from the cached response, not from the argument.
        val cachedAd = metadataRepository.getCachedAd(placementId, placementType) ?: return
        metadataRepository.markAdShown(
            placementId = placementId,
            requestId = cachedAd.requestId,
            placementType = cachedAd.adResponse.placement.type
        )
        adResponse = cachedAd.adResponse
        // The markup is parsed only once per cached ad. The model and the selected local media
        // path are stored back on the cached object so a later prepare reuses them.
        if (cachedAd.vastModel == null) {
            cachedAd.vastModel = htmlAdProcessor.parse(cachedAd.adResponse.bid_response.adm)
            cachedAd.vastModel?.mediaFile?.mediaLocalPath = cachedAd.selectedMediaFilePath
        }
        currentAdState = cachedAd.vastModel
        currentAdState?.let {
            mutableState.postValue(it)
        }
    }

    /**
     * An empty ID sets the error synchronously and starts nothing. Otherwise the three loads run
     * on separate threads with no ordering between them.
     */
    fun startPlacement(placementId: String, placementType: PlacementType) {
        if (placementId.isEmpty()) {
            errorEvent.value = AdapterException("PlacementId is empty")
            return
        }
        stateHandle[KEY_PLACEMENT_ID] = placementId
        stateHandle[KEY_PLACEMENT_TYPE] = placementType.value
        pendingUrl = placementId
        prepareAdAsync(placementId, placementType)
        loadAdAsync(placementId, placementType)
        loadPlacementInfoAsync(placementId, placementType)
    }

    fun isRewardedPlacement(): Boolean {
        return adResponse?.placement?.type == PlacementType.VIDEO_REWARDED
    }

    fun restoreState() {
        // Each saved value overrides the field only when it is present, so a fresh
        // SavedStateHandle leaves the defaults unchanged.
        closeTime = stateHandle[KEY_CLOSE_TIME] ?: closeTime
        notifiedShown = stateHandle[KEY_NOTIFIED_SHOWN] ?: notifiedShown
        notifiedClosed = stateHandle[KEY_NOTIFIED_CLOSED] ?: notifiedClosed
        duration = stateHandle[KEY_DURATION] ?: duration
        state = stateHandle[KEY_VIEW_STATE] ?: state
        pendingUrl = stateHandle[KEY_PLACEMENT_ID]
        // The ad is reloaded only when a placement ID was saved and no response is loaded yet. A
        // saved type value that fromValue cannot map skips the reload.
        if (!pendingUrl.isNullOrEmpty() && adResponse == null) {
            val placementType = PlacementType.fromValue(stateHandle[KEY_PLACEMENT_TYPE] ?: 0)
            if (placementType != null) {
                startPlacement(pendingUrl!!, placementType)
            }
        }
    }

    fun markNotifiedShown() {
        // Returns early once set, so notifyShown runs at most once per ad, including after
        // restoreState.
        if (notifiedShown) return
        notifiedShown = true
        stateHandle[KEY_NOTIFIED_SHOWN] = true
        adResponse?.let { response ->
            notifyRepository.notifyShown(response)
        }
    }

    fun onPageFinished() {
        Logger.logInfo("MraidViewModel#onMraidPageFinished: ")
        // Billing and shown-marking run off the main thread, while the MRAID bridge commands below
        // are set on the calling thread.
        executor.runOnNewThread {
            reportPlacementShown()
        }
        setViewable(true)
        bridgeCommands.value = bridge.stateScript(RenderState.DEFAULT)
        // Declares every optional MRAID feature (tel, sms, calendar, video, inline video) as
        // unsupported.
        bridgeCommands.value = bridge.setSupportsScript(
            tel = false,
            sms = false,
            calendar = false,
            video = false,
            inlineVideo = false,
        )
        handleTrackingEvent(TrackingEvent(event = "START"))
        // The view URL impression is queued directly rather than going through
        // handleTrackingEvent, so it does not trigger notifyImpression.
        adResponse?.bid_response?.ext?.privonor_ext?.view_url?.let {
            queueTracking(TrackingEvent(event = "IMPRESSION", urls = listOf(it)))
        }
        markNotifiedShown()
        pageFinishedEvent.value = null
    }

    fun showEndCard() {
        // With no companion, or one without resources, the end card is skipped entirely and no
        // SHOW event is tracked.
        val endCard = currentAd ?: return
        if (endCard.hasNoResources()) return
        setState(EndCardState)
        handleTrackingEvent(
            TrackingEvent("SHOW"),
            TrackRequest.Extras.Click.Location.ENDCARD
        )
        // HTML is preferred when both resources exist. The resource type selects how the end card
        // renders.
        if (endCard.htmlResource.isNullOrEmpty().not()) {
            mutableResourceType.value = "HTMLResource"
        } else if (endCard.staticResource.isNullOrEmpty().not()) {
            mutableResourceType.value = "StaticResource"
        }
    }

    fun loadPlacementInfoAsync(placementId: String, placementType: PlacementType) {
        executor.runOnNewThread {
            loadPlacementInfo(placementId, placementType)
        }
    }

    fun deliverReward(rewarded: Boolean) {
        // Runs at most once per ad because the persisted notifiedClosed flag is checked first.
        // notifyClosed is sent for every placement type, and the reward notice only for a rewarded
        // placement when rewarded is true.
        if (!hasAdResponse() || notifiedClosed) return
        notifiedClosed = true
        stateHandle[KEY_NOTIFIED_CLOSED] = true
        val response = adResponse ?: return
        notifyRepository.notifyClosed(response)
        if (isRewardedPlacement() && rewarded) {
            val rewardInfo = response.placement.reward
            // The reward amount may be null when the placement carries no reward info.
            notifyRepository.notifyReward(rewardInfo?.amount)
            eventRepository.track(TrackingEvent(event = "REWARD_DELIVERED"), response)
        }
    }

    override fun runScript(script: String) {
        handleCompanionClick(script)
    }

    private fun handleCompanionClick(url: String?) {
        Logger.logInfo("handleHtmlCompanionClick: $url")

        val clickTracking = currentAd?.clickTracking?.let { mutableListOf(it) }
            ?: mutableListOf<String>()

        if (URLUtil.isValidUrl(url)) {
            clickTracking.add(url!!)
        }

        handleTrackingEvent(
            TrackingEvent("CLICKTRACKING", clickTracking),
            TrackRequest.Extras.Click.Location.ENDCARD
        )
        // Navigation always uses the companion's clickThrough, not the URL passed in. That URL
        // only adds a tracking entry.
        handleClick(currentAd?.clickThrough)
    }

    private fun reportPlacementShown() {
        val response = adResponse ?: return
        metadataRepository.markAdShown(
            response.placement.id,
            response.request_id,
            response.placement.type
        )
        // The billing notice is scheduled after the shown mark, on the same background thread.
        billingRepository.scheduleNotify(adResponse ?: return)
    }

    fun loadAdAsync(placementId: String, placementType: PlacementType) {
        executor.runOnNewThread {
            loadAd(placementId, placementType)
        }
    }

    private fun requestClick(url: String?, adResponse: RequestAdResponse) =
        s2sRepository.requestClick(
            url = url,
            response = adResponse
        )

    private fun sendTrackingRequest(tracking: TrackingEvent) {
        val response = adResponse ?: return
        // Sends only the first URL. Both callers in this class pass a list with at least one URL.
        s2sRepository.sendView(
            url = tracking.urls!![0],
            res = response
        )
    }

    fun queueTracking(tracking: TrackingEvent) {
        if (trackingInProgress.compareAndSet(false, true)) {
            executor.runOnNewThread {
                sendTrackingRequest(tracking)
            }
        }
    }

    fun prepareAdAsync(placementId: String, placementType: PlacementType) {
        executor.runOnNewThread {
            prepareAd(placementId, placementType)
        }
    }

    fun handleTrackingEvent(
        tracking: TrackingEvent,
        location: TrackRequest.Extras.Click.Location = TrackRequest.Extras.Click.Location.VIDEO
    ) {
        // Every IMPRESSION triggers an impression notice while a response is loaded, even when it
        // returns early below.
        if (tracking.event == "IMPRESSION" && hasAdResponse()) {
            adResponse?.let {
                notifyRepository.notifyImpression(metadataRepository.createImpression(it))
            }
        }

        // A rewarded IMPRESSION with URLs goes only to the S2S view request and skips
        // eventRepository.track.
        if (tracking.event == "IMPRESSION" &&
            tracking.urls.isNullOrEmpty().not() && isRewarded()
        ) {
            queueTracking(tracking)
            return
        }

        // Click extras are attached only to CLOSE, SKIP and CLICKTRACKING. Orientation is reported
        // as landscape only for ORIENTATION_LANDSCAPE and as portrait for every other value.
        val clickInfo = when (tracking.event) {
            "CLOSE",
            "SKIP",
            "CLICKTRACKING" -> {
                TrackRequest.Extras.Click(
                    start = Coordinate(startPoint.x, startPoint.y),
                    end = Coordinate(endPoint.x, endPoint.y),
                    location = location,
                    device_orientation = if (application.resources.configuration.orientation ==
                        Configuration.ORIENTATION_LANDSCAPE)
                        Orientation.LANDSCAPE else Orientation.PORTRAIT
                )
            }
            else -> null
        }
        Logger.logInfo("VastPlaybackViewModel#handleEvent: clickInfo $clickInfo")

        // Show extras are attached only to SHOW, carrying the location, which is ENDCARD when
        // called from showEndCard.
        val show = when(tracking.event) {
            "SHOW" -> {
                TrackRequest.Extras.Show(location = location)
            }
            else -> null
        }

        adResponse?.let {
            eventRepository.track(
                track = tracking,
                response = it,
                click = clickInfo,
                show = show
            )
        }
    }

    /**
     * Rewarded ads resolve the URL through the S2S click request before emitting it. Other ads
     * emit the given URL immediately without a request.
     */
    fun handleClick(clickUrl: String?) {
        if (clickInProgress.get()) {
            return
        }
        if (clickUrl.isNullOrEmpty()) {
            Logger.logWarning("handleClick: clickUrl is empty")
            return
        }
        val response = adResponse ?: return
        if (isRewarded()) {
            clickInProgress.set(true)
            executor.executeAndObserve(
                input = {
                    requestClick(clickUrl, response)
                },
                onResult = {
                    when (it) {
                        is PrivonorResults.Success -> {
                            clickInProgress.set(false)
                            val url = it.result.url
                            // The URL returned by the click request replaces the one passed in.
                            clickUrlEvent.value = url
                        }
                        is PrivonorResults.Fail -> {
                            Logger.logError("Error handling click", it.exception)
                            Logger.logError("handleClick: default to url $clickUrl")
                            // A failed request clears the flag so a later click can retry and
                            // emits the original URL as a fallback.
                            clickInProgress.set(false)
                            fallbackClickUrlEvent.value = clickUrl
                        }
                    }
                }
            )
        } else {
            clickUrlEvent.value = clickUrl
        }
    }

    /**
     * Only OPEN is handled. Repeated query keys are joined with commas, so "?url=a&url=b" gives
     * "a,b". A missing url parameter passes null, which adds no tracking URL.
     */
    override fun dispatchMethod(method: MraidCommand, uri: Uri?, eventName: String) {
        when (method) {
            MraidCommand.OPEN -> {
                val params = mutableMapOf<String, String>()
                uri?.queryParameterNames?.forEach { key ->
                    params[key] = uri.getQueryParameters(key).joinToString(",")
                }
                handleCompanionClick(params["url"])
            }
            else -> {
            }
        }
    }

    private val adEventListener = object : AdEventListener {
        override fun onEvent(track: TrackingEvent) {
            handleTrackingEvent(track)
        }

        // Schedules billing and fires every impression tracker from the bid response extensions,
        // or none when the list is absent.
        override fun onVideoStarted() {
            adResponse?.let {
                billingRepository.scheduleNotify(it)
            }
            val impTrackers = adResponse?.bid_response?.ext?.imptrackers ?: emptyList()
            Logger.logInfo("firing impTrackers: $impTrackers")
            eventRepository.trackImpressions(impTrackers)
        }

        override fun onVideoEnded() {
            showEndCard()
        }

        // The click URL passes through handleClick's guards, so
        // a null or empty URL does nothing.
        override fun onClickThrough(url: String?) {
            handleClick(clickUrl = url)
        }
    }

    /**
     * The VAST format state is set before restoreState, which may call startPlacement again from
     * saved values.
     */
    init {
        setState(AdFormatState(AdFormat.VAST))
        restoreState()
    }

    companion object {
        /**
         * The keys used to store and read values in the SavedStateHandle. Changing a key drops
         * previously saved state.
         */
        private const val KEY_PLACEMENT_ID = "placementId"
        private const val KEY_CLOSE_TIME = "currentCloseTime"
        private const val KEY_VIEW_STATE = "currentViewState"
        private const val KEY_DURATION = "currentDuration"
        private const val KEY_NOTIFIED_SHOWN = "notifiedShown"
        private const val KEY_NOTIFIED_CLOSED = "notifiedClosed"
        private const val KEY_PLACEMENT_TYPE = "placementType"
    }

    private fun mergePlacementData(
        merger: MediatorLiveData<Pair<AdStateHolder?, RequestAdResponse?>>
    ) {
        val placement = mutablePlacementData.value
        // Emits nothing until both placement data and an ad response exist. Because prepareAd sets
        // adResponse before posting to mutableState, that post can complete the pair.
        if (hasAdResponse() && placement != null) {
            val response = adResponse ?: return
            merger.value = Pair(placement, response)
        }
    }
}
