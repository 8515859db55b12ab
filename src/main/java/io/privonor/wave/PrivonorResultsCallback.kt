package io.privonor.wave

import io.privonor.wave.domain.PrivonorResults

/**
 * Receives the results of a background task.
 */
fun interface PrivonorResultsCallback<T> {
    fun onComplete(results: PrivonorResults<T>)
}
