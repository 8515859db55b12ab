package io.privonor.wave.sdk

import io.privonor.wave.domain.PrivonorResults

/**
 * Receives the outcome of a mocked ad load: the placement id on success.
 */
fun interface PrivonorAdObserver {
    fun onComplete(result: PrivonorResults<String>)
}
