package io.privonor.wave.sdk

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import java.util.concurrent.CopyOnWriteArrayList

/** Records every load, show and observer callback as a short line, and whether it ran on the main thread. */
class AdEvents : PrivonorAdListener, PrivonorRewardedAdShowListener, PrivonorAdObserver {
    val lines = mutableListOf<String>()
    var offMain = 0

    private fun add(line: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) offMain++
        lines += line
    }

    override fun onComplete(placementId: String) = add("loaded $placementId")
    override fun onComplete(result: PrivonorResults<String>) = add(
        when (result) {
            is PrivonorResults.Success -> "loaded ${result.result}"
            is PrivonorResults.Fail -> "failed ${result.result}: ${result.exception.message}"
        }
    )
    override fun onError(exception: Exception) = add("error ${exception.message}")
    override fun onAdShown() = add("shown")
    override fun onAdClosed() = add("closed")
    override fun onAdExpired() = add("expired")
    override fun onUserRewarded(amount: Float?) = add("rewarded $amount")
}

/** Records the banner callbacks in order: "loaded", "failed:<message>", "shown", "dismissed". */
class BannerEvents : PrivonorBannerAdListener, CopyOnWriteArrayList<String>() {
    override fun onBannerAdLoaded() { add("loaded") }
    override fun onBannerAdLoadFailed(exception: Exception) { add("failed:${exception.message}") }
    override fun onBannerAdShown() { add("shown") }
    override fun onBannerAdDismissed() { add("dismissed") }
}

/** A WebView request for [url], as the WebView hands it to its client. */
fun webRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
