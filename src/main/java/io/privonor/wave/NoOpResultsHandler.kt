/*
 * Results callback that accepts any results value and discards it.
 */
package io.privonor.wave

import io.privonor.wave.domain.PrivonorResults

internal object NoOpResultsHandler : (PrivonorResults<*>) -> Unit {
	override fun invoke(results: PrivonorResults<*>) {
		// don't do anything
	}
}
