package io.privonor.wave.sdk

/**
 * Follows the consent screen.
 */
interface PrivonorCMPListener {
    /** The consent screen is shown. */
    fun onPresented()

    /** The consent step is over, whether or not a screen was shown. */
    fun onFinished()
}
