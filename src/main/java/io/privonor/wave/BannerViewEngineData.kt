package io.privonor.wave

import android.webkit.WebView

/**
 * The WebView of one banner placement and the ad last loaded into it.
 */
internal data class BannerViewEngineData(
    val placementId: String,
    val webView: WebView,
    var cacheableAdResponse: CacheableAdResponse?,
)
