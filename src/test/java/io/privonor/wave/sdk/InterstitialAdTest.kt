/*
 * Tests interstitial and rewarded full-screen ads end to end under Robolectric: loading, answering
 * a repeat load from cache, load failures, expiry with auto-reload, and an MRAID show with its
 * WebView commands. One AdServerStandIn serves the whole class, so counts such as requestsFor add
 * up across tests; each test uses its own placement ids, so a count for one id reflects only its
 * own test. Before every test, init calls initialize against that server. load waits until the
 * listener has added at least one line after the call.
 */
package io.privonor.wave.sdk

import android.app.Activity
import android.view.View
import io.privonor.wave.AdKeyBuilder
import io.privonor.wave.MetadataRepository
import io.privonor.wave.R
import io.privonor.wave.SdkHolder
import io.privonor.wave.TestSupport
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.standin.AdServerStandIn
import io.privonor.wave.ui.adview.WaveAdViewActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterstitialAdTest {

    companion object {
        lateinit var server: AdServerStandIn
        @BeforeClass @JvmStatic fun start() { server = AdServerStandIn().start() }
        @AfterClass @JvmStatic fun stop() = server.close()
    }

    /**
     * Runs before every test, so initialize is called again each time; cmpDisabled = true sets the
     * CMP flag, which InitializeTest shows counts as consent.
     */
    @Before fun init() {
        PrivonorWave.initialize(TestSupport.pointAt(server), cmpDisabled = true)
    }

    /**
     * Counts every ad request the class-wide server recorded for one placement id, including those
     * from earlier tests.
     */
    private fun requestsFor(id: String) = server.adRequests.count { it.placement_config_id == id }

    /**
     * Waits for any new line, whether loaded or error, so failing loads return too.
     */
    private fun load(id: String, events: AdEvents, rewarded: Boolean = false) {
        val before = events.lines.size
        if (rewarded) PrivonorWave.loadRewardedAd(id, events) else PrivonorWave.loadInterstitialAd(id, events)
        TestSupport.waitFor { events.lines.size > before }
    }

    @Test
    fun loadInterstitialAnswersOnMainThreadAndOnceFromCache() {
        val events = AdEvents()
        load("interstitial_mraid", events)
        assertEquals(listOf("loaded interstitial_mraid"), events.lines)
        assertEquals(0, events.offMain)
        assertTrue(PrivonorWave.isInterstitialAdAvailable("interstitial_mraid"))
        // the markup is in the engine's WebView before the show
        TestSupport.waitFor { shadowOf(SdkHolder.mraidEngine.webView).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(SdkHolder.mraidEngine.webView).lastLoadDataWithBaseURL.data.contains("stand-in MRAID ad"))
        // after a restart (no ad in memory) the stored ad keeps its absent media URL and path
        MetadataRepository.cache.remove(AdKeyBuilder.buildPlacementKey("interstitial_mraid", "VIDEO_INTERSTITIAL"))
        // The !! fails the test if no stored ad is left once the in-memory entry is gone.
        val stored = SdkHolder.metadataRepository.getCachedAd("interstitial_mraid", PlacementType.VIDEO_INTERSTITIAL)!!
        assertEquals(listOf(null, null), listOf(stored.selectedMediaUrl, stored.selectedMediaFilePath))

        // The second load must be answered without a new request: a second loaded line while the
        // server still counts one request.
        load("interstitial_mraid", events)
        assertEquals("loaded interstitial_mraid", events.lines[1])
        assertEquals(1, requestsFor("interstitial_mraid"))
        // single() fails on zero or several matching requests; the bid request's device extension
        // must carry api_level 35.
        assertEquals(35, server.adRequests.single { it.placement_config_id == "interstitial_mraid" }.bid_request.device?.ext?.android?.api_level)
    }

    @Test
    fun loadFailuresReachOnError() {
        val events = AdEvents()
        load("rewarded_vast", events)                  // a rewarded placement asked for as interstitial
        load("mintegral_no_unit", events, rewarded = true)
        load("empty_markup", events)
        // The next four REQUEST_AD calls answer with status 13, so the interstitial_vast load ends
        // in the generic load error.
        server.failNext(AdServerStandIn.REQUEST_AD, status = 13, times = 4)
        load("interstitial_vast", events)
        // Each failing load adds one error line, in call order.
        assertEquals(listOf("error wrong placementId(rewarded_vast) request for VIDEO_REWARDED",
            "error missing advanced bidding parameters for (MINTEGRAL)", "error adm is empty", "error Error Loading Ad"), events.lines)
        // Asking for the rewarded placement with the wrong type leaves no rewarded ad cached for
        // it.
        assertFalse(PrivonorWave.isRewardedAdAvailable("rewarded_vast"))
    }

    @Test
    fun expiredAdIsRemovedAndReloaded() {
        val events = AdEvents()
        load("interstitial_short", events)
        assertTrue(PrivonorWave.isInterstitialAdAvailable("interstitial_short"))
        // The test depends on the interstitial_short ad expiring within this 1100 ms sleep.
        Thread.sleep(1100)
        // The next asserts show the stale ad is dropped on the check and a second request brings a
        // fresh one: requestsFor goes from 1 to 2.
        PrivonorWave.setAutoReload(true)
        assertFalse(PrivonorWave.isInterstitialAdAvailable("interstitial_short"))
        TestSupport.waitFor { PrivonorWave.isInterstitialAdAvailable("interstitial_short") }
        assertEquals(2, requestsFor("interstitial_short"))
    }

    @Test
    fun showMraidAdRunsItsCommandsRewardsAndCloses() {
        val events = AdEvents()
        val app = RuntimeEnvironment.getApplication()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A never-loaded id answers the listener with the not-available error.
        PrivonorWave.showInterstitialAd(host, "never_loaded", events)
        TestSupport.waitFor { events.lines.isNotEmpty() }
        assertEquals("error Ad is not available", events.lines[0])

        // closed by the creative right after the page finished, then once its close countdown ran out
        for (watched in listOf(false, true)) {
            // The same placement is loaded and shown in both passes; only the watched pass adds
            // the "rewarded 5.0" line at the end of the expected list.
            load("rewarded_mraid", events, rewarded = true)
            PrivonorWave.showRewardedAd(host, "rewarded_mraid", events)
            // Robolectric only records the started activity, so the screen is built by hand from
            // that intent; its adViewType extra must be MRAID.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals("MRAID", intent.getStringExtra("adViewType"))
            val screen = Robolectric.buildActivity(WaveAdViewActivity::class.java, intent).setup()
            val webView = SdkHolder.mraidEngine.webView!!
            val client = shadowOf(webView).webViewClient
            TestSupport.waitFor { shadowOf(webView).lastLoadDataWithBaseURL != null }
            // The client serves the mraid.js URL itself; the returned body must define
            // window.mraid.
            val script = client.shouldInterceptRequest(webView, webRequest("https://mraid.adsdk.example/mraid.js"))!!
            assertTrue(script.data.reader().readText().contains("window.mraid"))
            // Once the page is reported finished, the test waits for "shown", a billing request
            // and a START tracking event.
            client.onPageFinished(webView, "https://mraid.adsdk.example/crid-rewarded_mraid")
            TestSupport.waitFor { events.lines.last() == "shown" }
            TestSupport.waitFor { server.billingRequests.isNotEmpty() && server.trackRequests.any { it.event?.name == "START" } }

            // the commands: an unsupported one is only answered (open: TrackingTest)
            client.shouldOverrideUrlLoading(webView, webRequest("mraid://expand"))
            // The unsupported command is answered by loading a javascript: URL that calls
            // nativeCallComplete with the command name.
            assertEquals("javascript:window.privonorBridge.nativeCallComplete('expand')", shadowOf(webView).lastLoadedUrl)
            // a renderer that died takes its WebView with it
            if (!watched) assertTrue(client.onRenderProcessGone(webView, null) && shadowOf(webView).wasDestroyCalled())

            // Only the watched pass waits, up to 20 s, for the close view to be shown before
            // sending close.
            if (watched) TestSupport.waitFor(20_000) { screen.get().requireViewById<View>(R.id.close).isShown }
            client.shouldOverrideUrlLoading(webView, webRequest("mraid://close"))
            TestSupport.waitFor { screen.get().isFinishing }
            screen.pause().stop().destroy()
            TestSupport.waitFor { events.lines.last() != "shown" }
        }
        // The reward line comes after "closed", once, from the watched pass only.
        assertEquals(listOf("error Ad is not available", "loaded rewarded_mraid", "shown", "closed",
            "loaded rewarded_mraid", "shown", "closed", "rewarded 5.0"), events.lines)
        // The shown ad is used up: none is left for rewarded_mraid.
        assertFalse(PrivonorWave.isRewardedAdAvailable("rewarded_mraid"))
    }
}
