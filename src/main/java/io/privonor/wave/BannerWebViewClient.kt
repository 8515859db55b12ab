package io.privonor.wave

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Web client for banner creatives. Every navigation is an ad click handed to [BannerManager.openUrl];
 * the banner never navigates itself.
 */
internal class BannerWebViewClient(
    private val placementId: String,
    private val bannerManager: BannerManager,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        request?.url?.let { bannerManager.openUrl(placementId, it.toString()) }
        return true
    }
}
