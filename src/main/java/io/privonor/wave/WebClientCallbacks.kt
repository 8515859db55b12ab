/*
 * Declares five hooks an implementer must supply: two return a Boolean, shouldInterceptRequest
 * returns a WebResourceResponse or null, and the HTTP error and page-commit hooks return nothing.
 */
package io.privonor.wave

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * Takes WebViewClient-style callbacks with nullable views and requests.
 */
interface WebClientCallbacks {
    fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean

    fun onReceivedHttpError(
        view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?
    )

    fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse?

    fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean

    fun onPageCommitVisible(view: WebView?, url: String?)
}
