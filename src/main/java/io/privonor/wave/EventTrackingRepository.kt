/*
 * Sends ad tracking events. track first drops repeats of certain events for the same auction,
 * using the set in UniqueAdRegistry, and then passes the send to the executor. The send fires
 * third-party tracking URLs for bids that are not privonor bids. It then builds a TrackRequest and
 * calls Notify on the event tracker service. trackImpressions only fires raw impression URLs
 * through the same executor. Errors from Notify are logged and reported to Sentry when the SDK is
 * initialized; they are not thrown to callers.
 */
package io.privonor.wave

import android.webkit.URLUtil
import io.privonor.wave.api.event_tracker.service.v1.EventTrackerServiceClient
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

internal class EventTrackingRepository(
    private val eventClient: EventTrackerServiceClient,
    private val httpClient: HttpClient,
    private val executor: ExecutorManager,
    private val metadataRepository: MetadataRepository,
    private val uniqueAd: UniqueAdRegistry,
) {

    /**
     * These events are deduplicated for each auction whatever the placement type.
     */
    private val uniqueTrackingEvents = listOf(
        "START",
        "IMPRESSION",
        "MIDPOINT",
        "FIRSTQUARTILE",
        "THIRDQUARTILE",
        "SKIP",
        "REWARD_DELIVERED",
    )

    /**
     * These events are deduplicated only when the placement type is BANNER; for any other type
     * they may be sent again.
     */
    private val bannerTrackingEvents = listOf(
        "CLOSE",
        "SHOW",
        "COMPLETE",
    )

    /**
     * Call order is check for a repeat, record the key, then schedule the send. A repeated event
     * returns before anything is scheduled.
     */
    fun track(
        tracking: TrackingEvent,
        adResponse: RequestAdResponse,
        click: TrackRequest.Extras.Click? = null,
        show: TrackRequest.Extras.Show? = null,
    ) {
        Logger.logInfo(
            """
            EventTrackingRepository#track: Event: ${tracking.event} 
            auction: ${adResponse.bid_response.id}
            placement: ${adResponse.placement}
            clickInfo $click
            showInfo: $show
            """
        )

        // The match is exact against these uppercase names, while buildTrackRequest uppercases
        // before mapping.
        if (uniqueTrackingEvents.contains(tracking.event) ||
            (adResponse.placement.type == PlacementType.BANNER && bannerTrackingEvents.contains(tracking.event))
        ) {
            // For example, bid response id "abc" with event "START" gives "abc_START", so a second
            // START for that auction stops here.
            val eventKey = "${adResponse.bid_response.id}_${tracking.event}"
            // add returns false when the key is already in the set. save is called only after a
            // new key is added.
            if (!uniqueAd.triggeredEvents().add(eventKey)) {
                Logger.logInfo("EventTrackingRepository#track: $eventKey has been triggered: placement: ${adResponse.placement.id}")
                return
            } else uniqueAd.save()
        }

        // The network work is handed to executeOn, not done inline in track.
        executor.executeOn {
            sendTrackingEvent(adResponse, this, tracking, click, show)
        }
    }


    /**
     * The try wraps only the executeOn call; it does not wrap the code that runs inside it.
     */
    fun trackImpressions(impTrackers: List<String>) {
        try {
            executor.executeOn {
                sendImpressionTrackers(this, impTrackers)
            }
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            if (SdkHolder.isInitialized()) {
                SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
            } else {
                Logger.logError("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
        }
    }

    /**
     * Returns null for event names it does not know, and then no Notify request is sent. Matching
     * ignores case, so "firstQuartile" maps to FIRST_QUARTILE.
     */
    private fun buildTrackRequest(
        tracking: TrackingEvent,
        response: RequestAdResponse,
        click: TrackRequest.Extras.Click?,
        show: TrackRequest.Extras.Show?
    ): TrackRequest? {
        val eventName = when (tracking.event.uppercase()) {
            "START" -> TrackRequest.EventName.START
            "COMPLETE" -> TrackRequest.EventName.COMPLETE
            "FIRSTQUARTILE" -> TrackRequest.EventName.FIRST_QUARTILE
            "MIDPOINT" -> TrackRequest.EventName.MIDPOINT
            "THIRDQUARTILE" -> TrackRequest.EventName.THIRD_QUARTILE
            "SKIP" -> TrackRequest.EventName.SKIP
            "CLOSE" -> TrackRequest.EventName.CLOSE
            "PAUSE" -> TrackRequest.EventName.PAUSE
            "RESUME" -> TrackRequest.EventName.RESUME
            "REWIND" -> TrackRequest.EventName.REWIND
            "MUTE" -> TrackRequest.EventName.MUTE
            "UNMUTE" -> TrackRequest.EventName.UNMUTE
            "CLICKTRACKING" -> TrackRequest.EventName.CLICK
            "IMPRESSION" -> TrackRequest.EventName.IMPRESSION
            "CREATIVEVIEW" -> TrackRequest.EventName.CREATE_VIEW
            "REWARD_DELIVERED" -> TrackRequest.EventName.REWARD_DELIVERED
            "EXPAND" -> TrackRequest.EventName.EXPAND
            "COLLAPSE" -> TrackRequest.EventName.COLLAPSE
            "ACCEPTINVITATION" -> TrackRequest.EventName.ACCEPT_INVITATION
            "SHOW" -> TrackRequest.EventName.SHOW
            "FULLSCREEN" -> TrackRequest.EventName.FULLSCREEN
            else -> null
        } ?: return null
        val metadata = metadataRepository.trackingParameters(response)
        // Only REWARD_DELIVERED carries the placement's reward amount, as a string. For this
        // event, a placement with no reward gives null.
        val reward = if (eventName == TrackRequest.EventName.REWARD_DELIVERED) {
            response.placement.reward?.amount?.toString()
        } else null

        return TrackRequest(
            eventName,
            tracking.urls,
            TimestampProvider.instance.createTimestamp(),
            metadata,
            reward,
            TrackRequest.Extras(click, show)
        )
    }

    /**
     * URLs that fail URLUtil.isValidUrl are skipped without a log. The others are requested one by
     * one, in list order.
     */
    private fun fireTrackingUrls(urls: List<String>) {
        for (url in urls) {
            if (URLUtil.isValidUrl(url)) {
                httpClient.request(url = url)
            }
        }
    }

    companion object {
        /**
         * Declaring this as an extension inside the companion gives it access to the private
         * members fireTrackingUrls and buildTrackRequest. The repository parameter is used to
         * reach eventClient.
         */
        private fun EventTrackingRepository.sendTrackingEvent(
            adResponse: RequestAdResponse,
            repository: EventTrackingRepository,
            tracking: TrackingEvent,
            click: TrackRequest.Extras.Click?,
            show: TrackRequest.Extras.Show?
        ) {
            // Third-party tracking URLs fire only for non-privonor bids. The server notify runs for
            // every bid.
            if (!adResponse.isPrivonorBid()) {
                if (tracking.urls.isNotEmpty()) fireTrackingUrls(tracking.urls)
            }
            // successMsg is null in two cases: the event name is not mapped, or building or
            // sending threw. Both are logged as a failed event.
            val successMsg = try {
                buildTrackRequest(tracking, adResponse, click, show)?.run {
                    // executeBlocking waits for the service reply on the executor's thread.
                    repository.eventClient.Notify().executeBlocking(this)
                    "Successful Event: ${tracking.event} placement: ${this.tracking.placement?.id}"
                }
            } catch (e: Exception) {
                Logger.logWarning("tryOptional WARNING", e)
                if (SdkHolder.isInitialized()) {
                    SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
                } else {
                    Logger.logError("Please make sure you call PrivonorWave.initialize(applicationContext);")
                }
                // Yields null so that the failure is logged below rather than rethrown.
                null
            }
            Logger.logInfo(successMsg ?: "Failed Event: ${tracking.event}")
        }

        /**
         * Only fires the impression URLs. There is no deduplication and no Notify call for them.
         */
        private fun sendImpressionTrackers(
            repository: EventTrackingRepository,
            impTrackers: List<String>
        ) {
            repository.fireTrackingUrls(impTrackers)
        }
    }
}
