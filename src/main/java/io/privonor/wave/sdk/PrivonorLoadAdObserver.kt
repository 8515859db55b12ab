package io.privonor.wave.sdk

import io.privonor.wave.domain.PrivonorResults

/**
 * Receives the outcome of an ad load: the placement id on success.
 */
fun interface PrivonorLoadAdObserver {
    fun onComplete(result: PrivonorResults<String>)
}
