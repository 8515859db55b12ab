/*
 * Preloads a cached ad's bid markup into the adapter's MRAID engine, then reports the ad as loaded
 * to the adapter.
 */
package io.privonor.wave

internal class MraidPreloadTask(
    val adapter: DefaultAdAdapter,
    val cacheableAdResponse: CacheableAdResponse
) : () -> Unit {

    override fun invoke() {
        val markup = cacheableAdResponse.adResponse.bid_response.adm
        adapter.mraidEngine.preloadData(markup, cacheableAdResponse.adResponse)
        adapter.notifySuccess(cacheableAdResponse)
    }
}
