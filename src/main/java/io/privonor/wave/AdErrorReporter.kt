package io.privonor.wave

import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

/**
 * Reports an error or event about one ad response. Implemented by SentryReporter, which tags the
 * report with the response's placement, bidder and auction.
 */
internal interface AdErrorReporter {

    fun reportError(
        key: String,
        exception: Exception,
        response: RequestAdResponse?,
        extraMap: Map<String, String> = emptyMap(),
    )

    fun reportError(
        key: String,
        exception: Exception,
        response: RequestAdResponse?,
        detail: String?,
        secondDetail: String? = null,
        thirdDetail: String? = null,
    )

    fun reportEvent(
        key: String,
        message: String,
        response: RequestAdResponse?,
        extraMap: Map<String, String> = emptyMap(),
    )
}
