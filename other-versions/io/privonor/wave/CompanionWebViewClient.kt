/*
 * Routes WebView callbacks for a companion ad to VastPlaybackViewModel. Each request that has a
 * URL is consumed here. An mraid URL becomes an MRAID method call plus a mapped state update, and
 * any other URL becomes a companion click. Page commit tells the view model the page is ready. A
 * lost render process is only logged against the current ad response.
 */
package io.privonor.wave

import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

class CompanionWebViewClient(val viewModel: VastPlaybackViewModel) :
    WebClientCallbacks {

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        Logger.logInfo("CompanionWebViewClient#onPageFinished: is called")
        viewModel.onPageFinished()
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // A request without a URL returns false, so the WebView handles that navigation itself.
        val uri: Uri = request?.url ?: return false
        val scheme: String? = uri.scheme
        Logger.logInfo("CompanionWebViewClient#shouldOverrideUrlLoading: uri: $uri")

        if ("mraid" == scheme) {
            val url: Uri = request!!.url
            if (url.scheme == "mraid") {
                // The host of an mraid:// url names the requested MRAID method
                val host = url.host
                // A host that matches no MraidMethod key falls back to UNKNOWN, which still goes
                // to the handler and the state mapper.
                val method = MraidMethod.values().firstOrNull { it.key == host } ?: MraidMethod.UNKNOWN
                viewModel.handleMraidMethod(method, url)
                viewModel.mraidMethodState.value = viewModel.mraidMethodMapper.map(method)
            }
        } else {
            viewModel.handleCompanionClick(uri.toString())
        }
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        return null
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceResponse?
    ) {
        Logger.logInfo("onReceivedHttpError: request: $request and error: $error")
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        logRenderProcessGone(viewModel.adResponse, detail)

        // Returning true reports the render process loss as handled after logging.
        return true
    }
}
