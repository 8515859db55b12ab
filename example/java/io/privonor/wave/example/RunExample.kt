/*
 * Runs the example app end to end in a JVM test against a local AdServerStandIn. The server
 * listens on the port taken from the app's manifest, and the test moves through initialization,
 * consent, interstitial and rewarded ads, banners and network adapters. Each app call is wrapped
 * in step, which returns only once the expected callback text shows up in ExampleActivity.lines.
 * Between steps the test acts as system and user: it starts the requested activities, clicks
 * views, and calls WebView and video listeners by hand. The server's recorded requests are read
 * after each stage to print what the SDK sent, while settle and advance run the main looper's
 * posted and delayed work.
 */
package io.privonor.wave.example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import io.privonor.wave.R
import io.privonor.wave.SdkHolder
import io.privonor.wave.TestSupport.waitFor
import io.privonor.wave.example.ExampleActivity.Companion.lines
import io.privonor.wave.example.ExampleActivity.Companion.say
import io.privonor.wave.routeReportsTo
import io.privonor.wave.sdk.ConsentSupport.rows
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.banner.PrivonorBannerPosition
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import io.privonor.wave.sdk.webRequest
import io.privonor.wave.standin.AdServerStandIn
import io.privonor.wave.ui.adview.WaveAdViewActivity
import io.privonor.wave.ui.tcf.PrivonorTCFActivity
import java.net.URI
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the example app under Robolectric against the ad-server stand-in, on the port that the example's
 * manifest meta-data io.privonor.wave.api.url names, and does the host's part: starts the activities the
 * app asks for, runs the main looper and its clock, stands in for the user's taps, the WebView's JavaScript
 * and the video player, and prints what the stand-in received. Run with `mvn -B -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // The port must match the one the SDK connects to, which is why it is read from the
        // manifest. The !! fails the test at once if the meta-data key is missing.
        val url = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("io.privonor.wave.api.url")!!
        // use closes the server when the block exits, whether normally or by an exception from any
        // wait.
        AdServerStandIn().start(URI(url).port).use { server ->
            server.adAnswerDelayMillis = 200 // ads arrive after the main thread ran what the SDK posted, as on a device
            say("ad-server stand-in at $url")
            routeReportsTo(server)
            // This registers an activity for http VIEW intents, so the landing-page intent opened
            // by an ad click resolves to an activity.
            val browser = ComponentName("com.example.browser", "com.example.browser.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(browser)
            shadowOf(app.packageManager).addIntentFilterForActivity(browser,
                IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
            say("--- initialize and the setters ---")
            // setup runs create, start and resume, so ExampleActivity.onCreate has already started
            // the SDK before the wait below.
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            waitFor { server.httpRequests.any { it.path.startsWith("GET /consent/") } }
            // single() throws if the config was requested more or fewer than once.
            say("stand-in received: ${server.configRequests.single()}; answered, then the SDK fetched " +
                server.httpRequests.first { it.path.startsWith("GET /consent/") }.path)
            // step returns after this placement's onComplete line, so adRequests.last() below
            // reads the request from this load.
            step("onComplete(interstitial_mraid)") { activity.loadInterstitial("interstitial_mraid") }
            val request = server.adRequests.last()
            say("stand-in received an ad request with user=${request.bid_request.user}, ua=${request.ua}, wrapper=${request.wrapper}")

            say("--- consent ---")
            // tcfConfig on the stored model stays null until later work fills it. This wait is
            // what the !! accesses below rely on.
            waitFor { SdkHolder.consentManager.readTcfModel()?.tcfConfig != null }
            val model = SdkHolder.consentManager.readTcfModel()!!
            say("config stored: version ${model.tcf.config_version}, ${model.tcf.config_url}, " +
                "${model.tcfConfig!!.gvlModel.purposes.size} purposes, ${model.tcfConfig!!.gvlModel.vendors.size} GVL vendors")
            step("onPresented()") { activity.openConsent() }
            // started waits for the intent the SDK issued for the consent activity and builds that
            // activity itself, since nothing else starts it.
            val consent = started(PrivonorTCFActivity::class.java)
            val screen = consent.get()
            // The text view is filled asynchronously, so it is polled until non-empty. The printed
            // text has its newlines turned into spaces and is cut to 170 characters.
            waitFor { screen.requireViewById<TextView>(R.id.consent_text).text.isNotEmpty() }
            say("screen text: ${screen.requireViewById<TextView>(R.id.consent_text).text.toString().replace("\n", " ").take(170)}...")
            say("user: taps \"manage\"")
            screen.requireViewById<View>(R.id.manage_button).performClick()
            // rows() returns the list's item views. The last of them is the partners row clicked
            // below.
            val rows = screen.requireViewById<RecyclerView>(R.id.purpose_list).rows()
            say("purpose list: ${rows.mapNotNull { it.findViewById<TextView>(R.id.item_title)?.text }.take(6).joinToString(" | ")} ...")
            say("user: taps the partners row")
            rows.last().requireViewById<View>(R.id.toggle_container).performClick()
            // The partners screen opens as a DialogFragment, so it is awaited, and single() fails
            // if more than one dialog is open.
            waitFor { screen.supportFragmentManager.fragments.any { it is DialogFragment } }
            val dialog = screen.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
            say("partners: ${dialog.requireView().requireViewById<RecyclerView>(R.id.partner_list).rows()
                .mapNotNull { it.findViewById<TextView>(R.id.item_title)?.text }.joinToString(" | ")}")
            dialog.dismiss()
            say("user: closes the partners, taps \"accept all\"")
            // The activity is paused, stopped and destroyed inside the action, as the system would
            // do after it finishes. step then waits for both the onFinished line and the consent
            // line.
            step("onFinished()", "hasUserConsent()") {
                screen.requireViewById<View>(R.id.accept_all_button).performClick()
                consent.pause().stop().destroy()
            }

            say("--- interstitial and rewarded ads ---")
            // Showing an id that was never loaded must produce a line containing onError.
            step("onError") { activity.showInterstitial("never_loaded") }
            // The show below is not wrapped in step, because the ad activity has to be started by
            // hand before any show callback can follow.
            step("onComplete(interstitial_mraid)") { activity.loadInterstitial("interstitial_mraid") }
            activity.showInterstitial("interstitial_mraid")
            val mraid = started(WaveAdViewActivity::class.java)
            // The WebView is found by walking the decor view tree. Its client comes from the
            // shadow, so page and URL callbacks can be invoked directly.
            val webView = mraid.get().window.decorView.find<WebView>()!!
            val client = shadowOf(webView).webViewClient
            // lastLoadDataWithBaseURL stays null until the ad activity has loaded its markup,
            // which happens asynchronously.
            waitFor { shadowOf(webView).lastLoadDataWithBaseURL != null }
            say("WebView: markup loaded (${shadowOf(webView).lastLoadDataWithBaseURL.data.length} chars); host: page finished")
            // Robolectric's WebView does not run pages, so onPageFinished is called by hand. The
            // step waits for the onAdShown line that follows.
            step("onAdShown()") { client.onPageFinished(webView, "https://mraid.adsdk.example/crid-interstitial_mraid") }
            say("user: taps the ad's Open button (WebView: mraid://open)")
            client.shouldOverrideUrlLoading(webView, webRequest("mraid://open?url=" + Uri.encode("${server.httpUrl}landing?click=mraid")))
            // Reading nextStartedActivity removes the landing intent from the queue, so the next
            // started() call sees the next ad activity instead.
            waitFor { shadowOf(app).peekNextStartedActivity() != null }
            val landing = shadowOf(app).nextStartedActivity.dataString
            say("host: the ad activity opens $landing")
            say("user: taps Close (WebView: mraid://close)")
            // The close is confirmed through isFinishing, then the activity is torn down inside
            // the step before it waits for onAdClosed.
            step("onAdClosed()") {
                client.shouldOverrideUrlLoading(webView, webRequest("mraid://close"))
                waitFor { mraid.get().isFinishing }
                mraid.pause().stop().destroy()
            }
            step("onComplete(rewarded_vast)") { activity.loadRewarded("rewarded_vast") }
            activity.showRewarded("rewarded_vast")
            val vast = started(WaveAdViewActivity::class.java)
            // The VideoView shadow keeps the path and listeners set by the ad view, which lets the
            // test act as the player.
            val video = shadowOf(vast.get().window.decorView.find<VideoView>()!!)
            waitFor { video.videoPath != null }
            say("player: prepared ${video.videoPath.substringAfterLast('/')} (15 s)")
            // The shadow has no real media, so the 15 000 ms duration is set before onPrepared is
            // invoked. The step then waits for the rewarded_vast impression line.
            step("impression data: rewarded_vast") { video.setDuration(15_000); video.onPreparedListener.onPrepared(MediaPlayer()) }
            say("player: completed; user: taps close (end card), close (install prompt)")
            // Completion is signalled with a null player, and close is clicked twice: once for the
            // end card and once for the install prompt. step waits for both onAdClosed and
            // onUserRewarded.
            step("onAdClosed()", "onUserRewarded") {
                video.onCompletionListener.onCompletion(null)
                repeat(2) { vast.get().requireViewById<View>(R.id.close).performClick() }
                vast.pause().stop().destroy()
            }

            say("--- what the stand-in received for the shown interstitial_mraid ---")
            // The auction id comes from the last response served for interstitial_mraid, which
            // belongs to the ad just shown.
            val auction = server.adResponses.last { it.placement.id == "interstitial_mraid" }.bid_response.id
            // These requests arrive asynchronously. The wait needs at least three tracked events
            // for this auction, plus one billing request and one view request.
            waitFor {
                server.trackRequests.count { it.tracking.auction.id == auction } >= 3 &&
                    server.billingRequests.any { it.tracking.auction.id == auction } && server.viewRequests.any { it.metadata!!.auction.id == auction }
            }
            say("auction $auction")
            say("tracked events: ${server.trackRequests.filter { it.tracking.auction.id == auction }.map { it.event }}")
            say("billing notify: ${server.billingRequests.first { it.tracking.auction.id == auction }.billing}")
            say("S2S view: ${server.viewRequests.first { it.metadata!!.auction.id == auction }.view_url}")
            // clickRequests.last() is read here, before any later ad can add a click.
            say("S2S click: ${server.clickRequests.last().click_url} -> landing opened: $landing")
            activity.reportSilent()
            // Each crash report's message is a JSON string. The report containing the text sent by
            // reportSilent is parsed for its level, formatted message and screen tag.
            waitFor { server.crashReports.any { "example silent report" in it.message as String } }
            val report = JSONObject(server.crashReports.last { "example silent report" in it.message as String }.message as String)
            say("crash endpoint: ${report.getString("level")} ${report.getJSONObject("message").getString("formatted")}, tags.screen=${report.getJSONObject("tags").getString("screen")}")

            say("--- banner ---")
            val id = "banner_main"
            step("onBannerAdLoaded()") { activity.loadBanner(id, PrivonorBannerConfig(PrivonorBannerSize.BANNER, PrivonorBannerPosition.BOTTOM)) }
            // The last request with this placement_config_id is the one from the load just above.
            say("stand-in received a banner request of size ${server.adRequests.last { it.placement_config_id == id }.bid_request.banner}")
            step("onBannerAdShown()") { activity.showBanner(id) }
            // settle waits until the server goes quiet, so the banner view is read only after the
            // work triggered by showing has finished.
            settle(server)
            val banner = activity.window.decorView.find<WebView>()!!
            val params = banner.layoutParams as FrameLayout.LayoutParams
            // Only the vertical gravity bits are compared, so any horizontal gravity does not
            // change the TOP/BOTTOM result.
            val bottom = params.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM
            say("banner view: ${params.width}x${params.height} px (density ${app.resources.displayMetrics.density}) at ${if (bottom) "BOTTOM" else "TOP"} " +
                "of the activity's content, showing auction ${bannerAuction(banner)}")
            step("onBannerAdDismissed()") { activity.hideBanner(id) }
            settle(server)
            // A null parent after hide means the view was detached from the content.
            say("banner view attached after hide: ${banner.parent != null}")
            step("onBannerAdLoaded()") { activity.loadBanner(id, PrivonorBannerConfig()) }
            step("onBannerAdShown()") { activity.showBanner(id) }
            settle(server)
            // The same WebView reference is checked again after the second load, so true here
            // means that view was attached again.
            say("banner view shown again: ${banner.isShown}, showing auction ${bannerAuction(banner)}")
            activity.startRefresh(id)
            // before is captured after refresh starts, so the wait below ends on the first auction
            // change.
            val before = bannerAuction(banner)
            say("host: 30 s pass")
            // advance moves the main looper's clock by 30 s and runs what became due. The new ad
            // loads off the main thread, which the wait below covers.
            advance(30)
            waitFor { bannerAuction(banner) != before }
            settle(server)
            say("refreshed: now showing auction ${bannerAuction(banner)}; banner requests so far ${server.adRequests.count { it.placement_config_id == id }}")
            activity.stopRefresh(id)
            // The request count and the shown auction are saved together at stop time, so the
            // later line can show that neither changed during the next 90 s.
            val stopped = server.adRequests.count { it.placement_config_id == id } to bannerAuction(banner)
            say("host: 90 s pass")
            advance(90)
            settle(server)
            say("after stop: banner requests ${server.adRequests.count { it.placement_config_id == id }} (were ${stopped.first}), " +
                "same ad shown: ${bannerAuction(banner) == stopped.second}")

            say("--- network adapters ---")
            activity.enableAdapters()
            step("onComplete(meta_interstitial)") { activity.loadInterstitial("meta_interstitial") }
            // ext!! fails the test if the request has no extension block. Each token may be null
            // and is cut to 40 characters for printing.
            val ext = server.adRequests.last { it.placement_config_id == "meta_interstitial" }.ext!!
            say("tokens in the ad request: meta=${ext.meta_ext?.bidder_token?.take(40)}, mintegral=${ext.mintegral_ext?.buyer_uid?.take(40)}, " +
                "pangle=${ext.pangle_ext?.bidding_token?.take(40)}, vungle=${ext.vungle_ext?.bid_token?.take(40)}")
            step("onAdShown()", "onAdClosed()") { activity.showInterstitial("meta_interstitial") }
            step("onComplete(mintegral_rewarded)") { activity.loadRewarded("mintegral_rewarded") }
            step("onAdShown()", "onUserRewarded", "onAdClosed()") { activity.showRewarded("mintegral_rewarded") }
            step("onBannerAdLoaded()") { activity.loadBanner("pangle_banner", PrivonorBannerConfig(PrivonorBannerSize.BANNER, PrivonorBannerPosition.TOP)) }
            activity.showBanner("pangle_banner")
            // The network banner is recognized by its class's package prefix and must also be
            // visible. find searches the whole decor view tree for it.
            waitFor { activity.window.decorView.find<View> { it.javaClass.name.startsWith("com.bytedance") && it.isShown } != null }
            say("shown network banner view: ${activity.window.decorView.find<View> { it.javaClass.name.startsWith("com.bytedance") }!!.javaClass.name}")
            settle(server)
            say("--- done ---")
        }
    }

    /** Runs [action] (an app call or a host step) and waits until the app printed each of [texts] after it. */
    private fun step(vararg texts: String, action: () -> Unit) {
        // Only lines printed after this index count. Each text is matched as a substring, so one
        // printed line can satisfy several texts.
        val from = lines.size
        action()
        waitFor { texts.all { t -> lines.drop(from).any { t in it } } }
    }

    /** Starts the activity the app asked for, as the system would. */
    private fun <T : Activity> started(type: Class<T>): ActivityController<T> {
        // peek leaves the intent queued until it exists, and nextStartedActivity then removes it.
        // The activity is built with that same intent, so it sees the extras the SDK set. The log
        // shows adViewType when present, otherwise cmp.layer, which prints as 0 when absent.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        say("host: starts ${intent.component?.shortClassName} " +
            (intent.getStringExtra("adViewType")?.let { "(adViewType=$it)" } ?: "(cmp.layer=${intent.getIntExtra("cmp.layer", 0)})"))
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * all returns a view and all its descendants depth-first, each parent before its children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * find returns the first view of type T in that order that passes match. With the default
     * match, that is simply the first view of type T.
     */
    private inline fun <reified T : View> View.find(match: (T) -> Boolean = { true }): T? = all().filterIsInstance<T>().firstOrNull(match)

    /**
     * This extracts the 36-character hex-and-dash id that follows "banner-" in the markup last
     * loaded into the WebView. It returns null when nothing was loaded or nothing matches.
     */
    private fun bannerAuction(banner: WebView) =
        Regex("banner-([0-9a-f-]{36})").find(shadowOf(banner).lastLoadDataWithBaseURL?.data.orEmpty())?.groupValues?.get(1)

    /** Lets the app run (main looper and background work) until the stand-in has heard nothing new for 600 ms. */
    private fun settle(server: AdServerStandIn) {
        // seen starts at -1, so at least one round runs. Each round idles the main looper 30 times
        // with 20 ms sleeps, about 600 ms, and the loop ends after a round in which calls did not
        // grow. For example, calls going 5, 7, 7 takes three rounds.
        var seen = -1
        while (seen != server.calls.size) {
            seen = server.calls.size
            repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
    }

    /**
     * idleFor moves the looper's clock forward by the given time and runs tasks due within it,
     * without real waiting.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
