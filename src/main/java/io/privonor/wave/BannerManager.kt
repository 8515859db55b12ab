/*
 * Keeps one banner web view per placement id, renders a bid's ad markup into it, and opens clicked
 * URLs. getOrCreateWebView must create the entry before loadBanner can fill it. loadBanner then
 * attaches the ad response that openUrl later needs to resolve clicks. Work that touches a web
 * view or an activity goes to the main thread through the executor. Click resolution runs on a new
 * thread.
 */
package io.privonor.wave

import android.content.Context
import android.graphics.Color
import android.webkit.WebView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal class BannerManager(
    private val appContext: Context,
    private val executor: ExecutorManager,
    private val bannerViewHandler: BannerViewHandler,
    val sentry: AdErrorReporter,
    private val bannerAction: AdResponseHandler,
) : WebViewFactory() {

    /**
     * Maps each placement id to its web view and to the most recently loaded ad response, which
     * starts out null.
     */
    val webViews: ConcurrentHashMap<String, BannerViewEngineData> by lazy { ConcurrentHashMap() }

    fun loadBanner(cacheableAdResponse: CacheableAdResponse) {
        // With no entry for the placement, run is skipped, and the load is reported as a failure
        // instead.
        val placementWebView = webViews[cacheableAdResponse.placementId]
        val success = placementWebView?.run {
            this.cacheableAdResponse = cacheableAdResponse
            // The HTML is only queued on the main thread. The response handler below runs at once
            // on the calling thread and does not wait for rendering.
            this@BannerManager.executor.submitToMainThread(renderBannerHtml(cacheableAdResponse, placementWebView))
            // If any link in the view_url chain is null, the handler gets an empty string.
            bannerAction.handleAdResponse(cacheableAdResponse.adResponse.bid_response.ext?.privonor_ext?.view_url.orEmpty(), cacheableAdResponse.adResponse)
        }
        success ?: sentry.reportEvent(
            "FAIL_LOADING_BANNER",
            "trying to load Data and webview is not ready",
            cacheableAdResponse.adResponse
        )
    }

    fun getOrCreateWebView(placementId: String, onComplete: (WebView) -> Unit) {
        // An existing entry is returned synchronously on the calling thread. Otherwise the view is
        // built on the main thread while the caller waits up to 3000 ms.
        if (webViews.containsKey(placementId)) onComplete(webViews[placementId]?.webView!!)
        else this.executor.submitToMainThread({
            val client = BannerWebViewClient(placementId, this)
            val webView = createWebView(this.appContext, client)
            webView.setBackgroundColor(Color.TRANSPARENT)
            // It is stored with no ad response yet, so clicks do nothing until loadBanner attaches
            // one.
            webViews[placementId] = BannerViewEngineData(placementId, webView, null)
            onComplete(webView)
        }).get(3000L, TimeUnit.MILLISECONDS)
    }

    fun openUrl(
        placementId: String,
        url: String,
    ) {
        // Resolving the click may block, so it runs off the main thread. The launch step then hops
        // back to the main thread.
        this.executor.runOnNewThread(
            resolveAndLaunch(this, placementId, url)
        )
    }

    private companion object {
        /**
         * The base URL ends with the creative id, or the campaign id if there is none, or the bid
         * id as a last resort. The bid's adm markup is loaded as UTF-8 HTML.
         */
        private fun renderBannerHtml(
            cacheableAdResponse: CacheableAdResponse,
            placementWebView: BannerViewEngineData,
        ): () -> Unit = {
            placementWebView.webView.loadDataWithBaseURL(
                "https://banner.example/" +
                        (cacheableAdResponse.adResponse.bid_response.crid
                            ?: cacheableAdResponse.adResponse.bid_response.cid
                            ?: cacheableAdResponse.adResponse.bid_response.id),
                cacheableAdResponse.adResponse.bid_response.adm, "text/html",
                "UTF-8",
                null
            )
        }

        private fun resolveAndLaunch(
            manager: BannerManager,
            placementId: String,
            url: String,
        ): () -> Unit = {
            manager.webViews[placementId]?.cacheableAdResponse?.run {
                // If the placement has no loaded ad response, nothing happens and nothing is
                // reported.
                try {
                    val resolveUrl = manager.bannerAction.resolveClickUrl(
                        url,
                        this.adResponse
                    )
                    manager.executor.submitToMainThread(openLaunchUrl(manager, placementId, resolveUrl))
                } catch (e: Exception) {
                    Logger.logThrowable(e)
                    // Any failure to resolve or submit is reported with the original, unresolved
                    // URL.
                    manager.sentry.reportError(
                        "UNABLE_TO_LAUNCH_URL", PrivonorException("failed to launch Url"),
                        this.adResponse,
                        url
                    )
                }
            }
        }

        private fun openLaunchUrl(
            manager: BannerManager,
            placementId: String,
            launchUrl: String,
        ): () -> Unit = {
            val context = manager.bannerViewHandler.getEntry(placementId)?.bannerHostActivity?.get()
            if (context != null) context.openUrl(launchUrl)
        }
    }
}
