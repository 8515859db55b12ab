/*
 * Forwards ad response listener events to NotifyRepository: volume changes become reward
 * notifications, received responses become shown notifications, and ready events pass straight
 * through.
 */
package io.privonor.wave

import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

internal class NotifyAdapter(
    private val notifyRepository: NotifyRepository
) : AdResponseListener {
    override fun onVolumeChanged(volume: Float?) {
        notifyRepository.notifyReward(volume)
    }

    override fun onAdResponse(adResponse: RequestAdResponse) {
        notifyRepository.notifyShown(adResponse)
    }

    override fun onAdReady(adResponse: RequestAdResponse) {
        notifyRepository.onAdReady(adResponse)
    }
}
