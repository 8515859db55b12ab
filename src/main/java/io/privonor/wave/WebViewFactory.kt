/*
 * Creates WebViews set up for scripted content. The default view gets JavaScript, database
 * storage, media that plays without a user gesture, cache-first loading and no scrollbars, and is
 * wired to the given clients.
 */
package io.privonor.wave

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

open class WebViewFactory {
    /**
     * Returns false, so this client reports console messages as not handled.
     */
    class QuietChromeClient : WebChromeClient() {
        override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
            return false
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun createWebView(
        context: Context,
        client: WebViewClient,
        chromeClient: WebChromeClient = QuietChromeClient(),
        view: WebView = WebView(context).also { webView ->
            webView.settings.apply {
                javaScriptEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                // Cached resources are used even when expired, and the network is used only when
                // nothing is cached.
                cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
            webView.isScrollContainer = false
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
            webView.webViewClient = client
            webView.webChromeClient = chromeClient
        }
    ) = view
}
