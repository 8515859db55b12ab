package io.privonor.wave.sdk

import io.privonor.programmatic.sdk.PrivonorAdImpression

/**
 * Receives the data of each ad impression, on the main thread.
 */
fun interface PrivonorImpressionDataListener {
    fun onImpression(impression: PrivonorAdImpression)
}
