package io.privonor.wave

internal class BidProcessingTask(
    val adProcessor: DefaultAdAdapter,
    val adResponseContext: CacheableAdResponse
) : () -> Unit {

    override fun invoke() {
        val bannerBundle = adResponseContext.adResponse.bid_response.adm
        // The markup must be loaded before the adapter is told it is ready.
        adProcessor.mraidEngine.preloadData(bannerBundle, adResponseContext.adResponse)
        adProcessor.notifySuccess(adResponseContext)
    }
}
