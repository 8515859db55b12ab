/*
 * Adapts a nullable ad observer to the load-observer interface and passes each load result through
 * unchanged. A null observer drops the result.
 */
package io.privonor.wave

import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorAdObserver
import io.privonor.wave.sdk.PrivonorLoadAdObserver

class AdLoadObserverAdapter(private val observer: PrivonorAdObserver?) : PrivonorLoadAdObserver {
    override fun onComplete(result: PrivonorResults<String>) {
        observer?.onComplete(result)
    }
}
