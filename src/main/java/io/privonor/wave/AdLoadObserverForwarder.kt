/*
 * Passes a finished load result straight on to an optional ad observer, so a general observer can
 * be used where a load observer is expected.
 */
package io.privonor.wave

import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorAdObserver
import io.privonor.wave.sdk.PrivonorLoadAdObserver

internal class AdLoadObserverForwarder(
    private val observer: PrivonorAdObserver?
) : PrivonorLoadAdObserver {
    override fun onComplete(result: PrivonorResults<String>) {
        // If no observer was given, the result is dropped without any notice.
        observer?.onComplete(result)
    }
}
