package io.privonor.wave

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The engine's WebViewClient: serves mraid.js from the SDK's resources, marks the engine's flags
 * and hands every other callback to the current WebClientCallbacks.
 */
class MraidEngineWebViewClient(
    private val callbacks: WebClientCallbacks?,
    private val engine: MraidEngine
) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // The page asked for the bridge: it is ready to be notified once loaded.
        if (request?.url?.lastPathSegment == "mraid.js") {
            engine.readyFlag.set(true)
            return WebResourceResponse(
                "text/javascript",
                "UTF-8",
                engine.mraidScripts.readMraidScript(engine.context).byteInputStream()
            )
        }
        return callbacks?.shouldInterceptRequest(view, request)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The page is loaded; showMainView resumes it from here.
        engine.loadingFlag.set(true)
        PageFinishCallback(engine, callbacks, url.orEmpty())()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        callbacks?.shouldOverrideUrlLoading(view, request) ?: true

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean =
        callbacks?.onRenderProcessGone(view, detail) ?: true

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        callbacks?.onReceivedHttpError(view, request, errorResponse)
    }
}
