/*
 * Turns a load result for a placement into the result sent to the observer. A success stores the
 * loaded ad in the metadata repository and then reports only its placement id. A failure keeps the
 * exception and the placement id, if one is there.
 */
package io.privonor.wave

import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorLoadAdObserver

internal class LoadResultHandler(
    private val loader: PrivonorAdManager,
    private val observer: PrivonorLoadAdObserver
) : (PlacementType, PrivonorResults<*>) -> Unit {
    override fun invoke(placementType: PlacementType, results: PrivonorResults<*>) {
        when (results) {
            is PrivonorResults.Fail -> {
                // The failure result is cast as nullable, so a missing result gives a null
                // placement id instead of a cast error.
                loader.dispatchLoadResult(PrivonorResults.Fail((results.result as CacheableAdResponse?)?.placementId, results.exception), observer)
            }

            is PrivonorResults.Success<*> -> {
                // The ad is saved before dispatch, so the observer is told of success only after
                // the ad is stored.
                loader.metadataRepository.saveAd(results.result as CacheableAdResponse)

                loader.dispatchLoadResult(
                    PrivonorResults.Success((results.result as CacheableAdResponse).placementId),
                    observer
                )
            }
        }
    }
}
