package io.privonor.wave

import io.privonor.wave.api.event_tracker.service.v1.TrackRequest

/**
 * A click event with where on screen it happened; urls defaults to empty.
 */
internal class ClickTracking(
    eventName: String,
    val locationOnScreen: TrackRequest.Extras.Click,
    urls: List<String> = emptyList()
) : TrackingEvent(eventName, urls)
