package io.privonor.wave

import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.io.IOException

/**
 * Hands on the impression of a shown banner and resolves its clicks.
 */
internal interface AdResponseHandler {
    fun handleAdResponse(url: String, adResponse: RequestAdResponse)

    @Throws(IOException::class)
    fun resolveClickUrl(url: String, adResponse: RequestAdResponse): String
}
