/*
 * Bridges impressions from the wave SDK to at most one programmatic listener. Registering stores
 * the listener and hooks the shared waveListener into PrivonorWave, and removing clears it and
 * unhooks waveListener. Each incoming impression is copied field by field into a new
 * PrivonorAdImpression before delivery.
 */
package io.privonor.programmatic.sdk

import io.privonor.wave.sdk.PrivonorWave
import io.privonor.programmatic.sdk.PrivonorAdImpression
import io.privonor.programmatic.sdk.PrivonorAdImpression as SdkPrivonorAdImpression
import io.privonor.wave.sdk.PrivonorImpressionDataListener
import io.privonor.wave.sdk.PrivonorImpressionDataListener as SdkPrivonorImpressionDataListener

import kotlin.jvm.JvmStatic

object PrivonorProgrammatic {
    /**
     * Single slot, so a second add replaces the first listener rather than adding another.
     */
    private var _listener: PrivonorImpressionDataListener? = null

    // Forwards impressions from the wave SDK to the registered programmatic listener
    private val waveListener = object : SdkPrivonorImpressionDataListener {
        override fun onImpression(impression: SdkPrivonorAdImpression) {
            // provider and platform are not copied, so the delivered object always carries the
            // default values.
            PrivonorAdImpression(
                userId = impression.userId,
                placementId = impression.placementId,
                type = impression.type,
                auctionId = impression.auctionId,
                bidderName = impression.bidderName,
                appId = impression.appId,
                deviceId = impression.deviceId
            ).apply { _listener?.onImpression(this) }
        }
    }

    @JvmStatic
    internal fun addAdImpressionDataListener(listener: PrivonorImpressionDataListener) {
        _listener = listener
        PrivonorWave.addAdImpressionDataListener(waveListener)
    }

    @JvmStatic
    internal fun removeAdImpressionDataListener(listener: PrivonorImpressionDataListener) {
        // Clears whatever listener is stored, whichever listener is passed in.
        _listener = null
        PrivonorWave.removeAdImpressionDataListener(waveListener)
    }
}
