/*
 * Defines a SHOW tracking event that carries a click location and tracking URLs, which default to
 * empty.
 */
package io.privonor.wave

import io.privonor.wave.api.event_tracker.service.v1.TrackRequest

internal data class ShowTracking(
    val location: TrackRequest.Extras.Click.Location,
    val trackingUrls: List<String> = emptyList()
): TrackingEvent("SHOW", trackingUrls)
