/*
 * Declares callbacks for an ad response, for its readiness, and for a volume change that may be
 * null.
 */
package io.privonor.wave

import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

interface AdResponseListener {
    fun onAdResponse(response: RequestAdResponse)

    fun onAdReady(response: RequestAdResponse)

    fun onVolumeChanged(volume: Float?)
}
