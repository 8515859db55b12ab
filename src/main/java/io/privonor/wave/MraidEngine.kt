/*
 * Parses ad HTML, decides whether it is a wrapper pointing at remote markup or self-contained
 * content, and loads the result into the one WebView it holds. The WebView has to be created
 * through loadWebView before preloadData, since loading does nothing without it. Parsing and
 * fetching run on a background executor, and all WebView work is sent to the main thread through
 * the ExecutorManager. Atomic flags track busy, loading, ready and error state, and resetFlags
 * clears them on each new preload and on destroy.
 */
package io.privonor.wave

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.FrameLayout
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Class determines if the ad response is a wrapper or self-served content and handles maintaining the *WebView lifecycle*
 */
class MraidEngine(
    internal val context: Context,
    internal val executor: ExecutorManager
) : WebViewFactory() {
    internal var webView: WebView? = null
    internal var client: WebClientCallbacks? = null
    internal val mraidScripts by lazy { MraidScripts() }
    internal val isVisible: Boolean
        get() = webView?.visibility == View.VISIBLE
    internal var lastCreative: AtomicReference<String> = AtomicReference("")
    internal val loadingFlag by lazy { AtomicBoolean(false) }
    private val busyFlag by lazy { AtomicBoolean(false) }
    internal val readyFlag by lazy { AtomicBoolean(false) }
    internal val errorFlag by lazy { AtomicBoolean(false) }
    /**
     * Volatile because parseAndPreload writes this field on the background executor.
     */
    @Volatile
    private var hasMraidWrapper: Boolean = false

    /**
     * True if either flag is set; while it is true, preloadData returns without doing anything.
     */
    fun isBusy() = loadingFlag.get() || busyFlag.get()

    internal fun destroyWebView() {
        resetFlags()
        // The apply runs on the result of run even when webView is already null, so the field
        // always ends up null.
        this.webView?.run {
            (parent as? ViewGroup)?.removeView(this)
            removeAllViews()
            destroy()
        }.apply { this@MraidEngine.webView = null }
    }

    private fun resetFlags() {
        busyFlag.set(false)
        loadingFlag.set(false)
        errorFlag.set(false)
        readyFlag.set(false)
        hasMraidWrapper = false
    }

    fun resume() {
        webView?.onResume()
    }

    fun executeJavascript(javascript: String) {
        webView?.run {
            // An empty script is ignored; otherwise a missing prefix is added, so "foo()" loads as
            // "javascript:foo()".
            if (javascript.isEmpty())
                return
            loadUrl(if (javascript.startsWith("javascript:")) javascript else "javascript:$javascript")
        }
    }

    fun loadWebView(
        destroyCurrentWebview: Boolean = false,
        useTransparentBackground: Boolean = true,
        callbacks: WebClientCallbacks? = null,
        additionalConfig: (WebView.() -> Unit) = {},
        onComplete: () -> Unit = {}
    ) {
        initWebView(destroyCurrentWebview, useTransparentBackground, callbacks, additionalConfig, onComplete)
    }

    private fun initWebView(
        destroyCurrentWebview: Boolean,
        useTransparentBackground: Boolean,
        callbacks: WebClientCallbacks?,
        additionalConfig: (WebView.() -> Unit),
        onComplete: () -> Unit
    ) {
        executor.submitToMainThread {
            if (destroyCurrentWebview) {
                destroyWebView()
            }
            this.client = callbacks
            // An existing view is reused, so useTransparentBackground and additionalConfig only
            // take effect when a new view is created; the existing view only gets the new
            // callbacks.
            if (this.webView == null) {
                val newWebView = createWebView(context, MraidEngineWebViewClient(callbacks, this))
                if (useTransparentBackground) {
                    newWebView.setBackgroundColor(Color.TRANSPARENT)
                }
                additionalConfig.invoke(newWebView)
                this.webView = newWebView
            } else {
                callbacks?.let { setClient(it) }
            }
            onComplete()
        }
    }

    fun preloadData(
        data: String,
        response: RequestAdResponse?
    ) {
        // Rejecting calls while busy keeps preloads from overlapping. busyFlag is set before
        // parsing is queued, so isBusy is already true when this returns.
        if (isBusy()) return
        resetFlags()
        busyFlag.set(true)
        executor.executeOn { parseAndPreload(data, this, response) }
    }

    fun setClient(
        client: WebClientCallbacks
    ) {
        this.client = client
        // Without a webView only the field changes; otherwise a new client that wraps the
        // callbacks replaces the old one.
        this.webView?.webViewClient = MraidEngineWebViewClient(client, this)
    }

    fun attachTo(view: ViewGroup) {
        val webView = this.webView ?: return
        val layoutParams = webView.layoutParams
            ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        webView.layoutParams = layoutParams
        (webView.parent as? ViewGroup)?.removeView(webView)
        // The default layout params fill the parent. The view is detached from any earlier parent
        // first, because Android throws when adding a view that already has one.
        view.addView(webView, layoutParams)
    }

    /**
     * Extracts the trimmed value following "URL=" from a content attribute, optionally split by ";".
     */
    private fun extractRedirectUrl(content: String): String? {
        // "5; url=page.html" splits into parts, the first part that contains URL= in any case is
        // picked, and it yields "page.html". The result is null when no part matches.
        return if (content.contains(";")) {
            content.split(";")
                .firstOrNull { it.contains("URL=", true) }
                .orEmpty().takeIf { it.isNotEmpty() }
                ?.replace("URL=", "", true)
                ?.trim()
        } else {
            if (content.contains("URL=", true)) {
                content.replace("URL=", "", true).trim()
            } else {
                null
            }
        }
    }

    companion object {
        private fun loadDataIntoWebView(
            response: RequestAdResponse?,
            engine: MraidEngine,
            document: Ref.ObjectRef<Document>
        ) {
            // The base URL path falls back from crid to cid, then the bid id, then a random UUID.
            // The injected relative mraid.js src resolves against this base URL.
            val baseUrl = (response?.bid_response?.crid
                ?: response?.bid_response?.cid
                ?: response?.bid_response?.id
                ?: UUID.randomUUID())
                .let { "https://mraid.adsdk.example/$it" }
            engine.webView?.loadDataWithBaseURL(
                baseUrl,
                document.element.html(),
                "text/html",
                "UTF-8",
                null
            )
        }

        private fun parseAndPreload(data: String, engine: MraidEngine, response: RequestAdResponse?) {
            // ObjectRef lets the wrapper branch swap in the fetched document while the main-thread
            // load reads whichever document is current.
            val document = Ref.ObjectRef<Document>()
            document.element = Jsoup.parse(data)
            val mraid = document.element.getElementById("privonor-mraid-wrapper")
            engine.hasMraidWrapper = mraid != null
            if (engine.hasMraidWrapper) {
                mraid?.attr("content")?.let { contentAttribute ->
                    try {
                        val url: String = engine.extractRedirectUrl(contentAttribute).orEmpty()
                        // Only http or https URLs are fetched. For any other URL, the wrapper
                        // markup is loaded as it is, without mraid.js injection.
                        if (URLUtil.isNetworkUrl(url)) {
                            // The fetch blocks, with a 60 s timeout and a body limit of 5242880
                            // bytes (5 MiB).
                            val networkDocument = Jsoup.connect(url)
                                .header("Accept-Encoding", "gzip")
                                .timeout(60000)
                                .maxBodySize(5242880)
                                .get()
                            document.element = networkDocument
                            // The tag is prepended only if no src already contains mraid.js, so
                            // the script is not added twice.
                            if (!engine.hasMraidJs(document.element)) {
                                document.element.head()
                                    .prepend("""<script id="privonor-mraid-js" type="text/javascript" src="mraid.js"></script>""")
                            }
                        }
                    } catch (e: Exception) {
                        // A failure is logged, and reported as a warning once the SDK is
                        // initialized; loading still goes ahead below with the current document.
                        Logger.logError("tryOptional WARNING", e)
                        if (SdkHolder.isInitialized()) {
                            SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
                        } else {
                            Logger.logWarning("Please make sure you call PrivonorWave.initialize(applicationContext);")
                        }
                    }
                }
            } else {
                if (!engine.hasMraidJs(document.element)) {
                    Logger.logInfo("MraidEngine#preloadData: injecting mraidJs tag")
                    document.element.head()
                        .prepend("""<script id="privonor-mraid-js" type="text/javascript" src="mraid.js"></script>""")
                }
            }
            engine.executor.submitToMainThread { loadDataIntoWebView(response, engine, document) }
        }
    }

    /**
     * Any src that contains mraid.js counts, wherever it points.
     */
    fun hasMraidJs(doc: Document) = doc.getElementsByAttributeValueContaining("src", "mraid.js").isNotEmpty()
}
