/*
 * Contract for the ad manager. It exposes the cached ad, the cached companion and the template
 * path as shared atomic references, so holders can read or swap them. It also looks up cached
 * entries by placement, tracks events and reports page-shown and video-start milestones. It
 * renders a response for a click state and maps view states to click locations.
 */
package io.privonor.wave

import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

internal interface AdManager {
    fun cachedAdRef(): AtomicReference<CacheableAdResponse?>

    fun cachedEntryRef(): AtomicReference<VastCompanion?>

    fun stateRef(): AtomicReference<TemplatePath>

    fun isReady(): Boolean

    fun getCachedEntry(placementId: String, placementType: PlacementType): VastCompanion?

    fun getCachedAd(placementId: String, placementType: PlacementType): CacheableAdResponse?

    fun trackEvent(event: TrackingEvent)

    fun onPageShown(response: RequestAdResponse)

    fun onVideoStarted(response: RequestAdResponse)

    /**
     * Rendering may fail with IOException, and the response may be null.
     */
    @Throws(IOException::class)
    fun renderResponse(state: S2SClick, response: RequestAdResponse?)

    fun toClickLocation(state: ViewState): TrackRequest.Extras.Click.Location

    val isShowing: Boolean
}
