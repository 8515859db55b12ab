/*
 * Fans out each delivered ad response to billing, server-to-server view reporting, impression
 * notification and START tracking, and resolves a clicked URL. Both methods use the same bid check
 * on the response.
 */
package io.privonor.wave

import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.io.IOException

internal class AdResponseTracker(
	private val s2sRepository: S2SRepository,
	private val billingRepository: BillingNotifier,
	private val eventTrackingRepository: EventTrackingRepository,
	private val notifyRepository: NotifyRepository,
	private val metadataRepository: MetadataRepository,
) : AdResponseHandler {
	override fun handleAdResponse(url: String, adResponse: RequestAdResponse) {
		// Billing and notify run for every response. The server-to-server view runs only for privonor
		// bids.
		billingRepository.scheduleNotify(adResponse)

		if (adResponse.isPrivonorBid()) {
			s2sRepository.sendView(url, adResponse)
		}

		notifyRepository.notifyImpression(metadataRepository.createImpression(adResponse))

		eventTrackingRepository.track(TrackingEvent("START"), adResponse)
	}

	@Throws(IOException::class)
	override fun resolveClickUrl(url: String, adResponse: RequestAdResponse): String {
		// The click is tracked before the URL is resolved, so it is recorded even when
		// requestClick throws IOException.
		eventTrackingRepository.track(TrackingEvent("CLICKTRACKING", listOf(url)), adResponse)

		return if (adResponse.isPrivonorBid()) {
			s2sRepository.requestClick(url, adResponse).url
		} else {
			url
		}
	}
}
