/*
 * Session manager for VAST creatives, built from the same five repositories as AdSessionManager;
 * it keeps all of that class's behavior except the page-shown hook, which it replaces with an
 * empty one.
 */
package io.privonor.wave

import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

internal class VastSessionManager(
    metadataRepository: MetadataRepository,
    billingRepository: BillingNotifier,
    eventTrackingRepository: EventTrackingRepository,
    s2sRepository: S2SRepository,
    notifyRepository: NotifyRepository
) : AdSessionManager(
    metadataRepository,
    billingRepository,
    eventTrackingRepository,
    s2sRepository,
    notifyRepository
) {

    override fun onPageShown(response: RequestAdResponse) {
        // nothing to do
    }
}
