package io.privonor.wave.sdk

/**
 * Receives the outcome of starting a network adapter: [error] is null when it started.
 */
interface PrivonorAdapterListener {
    fun onComplete(error: Exception? = null)
}
