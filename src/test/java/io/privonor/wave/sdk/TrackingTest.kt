package io.privonor.wave.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.MotionEvent
import io.privonor.programmatic.sdk.PrivonorProgrammatic
import io.privonor.wave.EventTrackingRepository
import io.privonor.wave.SdkHolder
import io.privonor.wave.TestSupport
import io.privonor.wave.TrackingEvent
import io.privonor.wave.UniqueAdRegistry
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest.EventName
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.bidding.v1.BidderInfo
import io.privonor.wave.api.shared.coordinate.v1.Coordinate
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.routeReportsTo
import io.privonor.wave.standin.AdServerStandIn
import io.privonor.wave.ui.adview.WaveAdViewActivity
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
class TrackingTest {
    companion object {
        lateinit var server: AdServerStandIn
        @BeforeClass @JvmStatic fun start() { server = AdServerStandIn().start().also { routeReportsTo(it) } }
        @AfterClass @JvmStatic fun stop() = server.close()
    }

    @Before fun init() = PrivonorWave.initialize(TestSupport.pointAt(server), cmpDisabled = true)

    private fun load(id: String): RequestAdResponse {
        val events = AdEvents()
        PrivonorWave.loadInterstitialAd(id, events)
        // Waits until the AdEvents listener has recorded at least one line, so the response is on
        // the server before it is looked up.
        TestSupport.waitFor { events.lines.isNotEmpty() }
        return server.adResponses.last { it.placement.id == id }
    }

    @Test
    fun shownAdReachesTrackerBillingS2SAndListeners() {
        val main = Looper.getMainLooper()
        val wave = CopyOnWriteArrayList<String>()
        val programmatic = CopyOnWriteArrayList<String>()
        PrivonorWave.addAdImpressionDataListener { wave += "${it.auctionId} ${Looper.myLooper() == main}" }
        PrivonorProgrammatic.addAdImpressionDataListener { programmatic += "${it.auctionId} ${Looper.myLooper() == main}" }
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        // Registers an activity for http ACTION_VIEW intents, so the landing-page intent opened
        // after the click resolves in Robolectric's package manager.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        }

        val adResponse = load("interstitial_mraid")
        val auction = adResponse.bid_response.id
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PrivonorWave.showInterstitialAd(host, "interstitial_mraid", AdEvents())
        // The ad activity is built from the intent that showInterstitialAd started on the host
        // activity.
        val screen = Robolectric.buildActivity(WaveAdViewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val webView = SdkHolder.mraidEngine.webView!!
        val client = shadowOf(webView).webViewClient
        // Robolectric's WebView does not run pages, so the test waits for the creative data to be
        // loaded and then calls onPageFinished itself.
        TestSupport.waitFor { shadowOf(webView).lastLoadDataWithBaseURL != null }
        client.onPageFinished(webView, "https://mraid.adsdk.example/crid-interstitial_mraid")
        TestSupport.waitFor { wave.isNotEmpty() && programmatic.isNotEmpty() }
        assertEquals(listOf("$auction true"), wave)
        assertEquals(listOf("$auction true"), programmatic)

        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40f, 60f, 0))
        client.shouldOverrideUrlLoading(webView, webRequest("mraid://open?url=" + URLEncoder.encode("${server.httpUrl}landing?click=x", "UTF-8")))
        // The S2S click answers with a landing page, which the ad activity opens.
        TestSupport.waitFor { shadowOf(screen.get()).peekNextStartedActivity() != null }
        val privonorExt = adResponse.bid_response.ext!!.privonor_ext!!
        // single() also checks that this first click produced exactly one S2S click request.
        assertEquals(privonorExt.click_url, server.clickRequests.single().click_url)
        val opened = shadowOf(screen.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The opened URL is the landing page whose click parameter carries the URL-encoded
        // click_url from the bid's privonor_ext, not the "x" the creative sent.
        assertEquals("${server.httpUrl}landing?click=" + URLEncoder.encode(privonorExt.click_url, "UTF-8"), opened.dataString)
        // A second click, on a plain link of the creative, is sent and tracked with its whole URL.
        val link = "${server.httpUrl}landing?click=link"
        client.shouldOverrideUrlLoading(webView, webRequest(link))
        TestSupport.waitFor { server.clickRequests.size == 2 }
        client.shouldOverrideUrlLoading(webView, webRequest("mraid://close"))

        // Four events are expected for this auction: START, the two clicks and CLOSE. Billing and
        // view requests are awaited as well.
        TestSupport.waitFor {
            server.trackRequests.count { it.tracking.auction.id == auction } >= 4 &&
                server.billingRequests.any { it.tracking.auction.id == auction } && server.viewRequests.any { it.metadata!!.auction.id == auction }
        }
        val tracked = server.trackRequests.filter { it.tracking.auction.id == auction }
        // A set is compared because CLICK appears twice.
        assertEquals(setOf(EventName.START, EventName.CLICK, EventName.CLOSE), tracked.map { it.event }.toSet())
        // Every event must name the placement and carry a timestamp from the last 60 seconds.
        assertTrue(tracked.all { it.tracking.placement?.id == "interstitial_mraid" && it.timestamp!!.time!! > System.currentTimeMillis() - 60_000 })
        assertNotNull(tracked.first { it.event == EventName.CLICK }.extras!!.click?.location)
        assertTrue(tracked.all { it.event != EventName.CLICK || it.extras!!.click!!.endTouch == Coordinate(40f, 60f) })
        // The plain link click is tracked with its whole URL as the only entry.
        assertTrue(tracked.any { it.event == EventName.CLICK && it.urls == listOf(link) })
        assertEquals(adResponse.bid_response.billing, server.billingRequests.single { it.tracking.auction.id == auction }.billing)
        assertEquals(privonorExt.view_url, server.viewRequests.single { it.metadata!!.auction.id == auction }.view_url)
    }

    @Test
    fun eventsAndViewGoOncePerAuctionPixelsOnlyForOtherBids() {
        val own = load("interstitial_vast")
        val pixel = "${server.httpUrl}track/pixel"
        // The same impression is tracked twice for one bid, and then once more through a fresh
        // repository; the test expects all three to yield a single tracker event.
        repeat(2) { SdkHolder.eventTrackingRepository.track(TrackingEvent("IMPRESSION", listOf(pixel)), own) }
        // A new repository (as after a restart) reads the events already sent.
        val restarted = EventTrackingRepository(
            SdkHolder.eventTrackerServiceClient, SdkHolder.httpClient, SdkHolder.taskExecutors,
            SdkHolder.metadataRepository, UniqueAdRegistry(SdkHolder.sharedPrefRepository)
        )
        restarted.track(TrackingEvent("IMPRESSION", listOf(pixel)), own)
        // A copy of the response with a different auction id and a META bidder, so it counts as a
        // separate auction from another bidder.
        val other = own.copy(bid_response = own.bid_response.copy(id = "other-${own.bid_response.id}", bidder = BidderInfo("meta", AdvancedBidding.META)))
        SdkHolder.eventTrackingRepository.track(TrackingEvent("IMPRESSION", listOf(pixel)), other)
        val ids = listOf(own.bid_response.id, other.bid_response.id)
        TestSupport.waitFor { server.trackRequests.count { it.tracking.auction.id in ids } >= 2 && server.httpRequests.any { it.path == "GET /track/pixel" } }
        // After the awaited minimum arrives, a further half second lets any duplicate sends reach
        // the server before the exact counts are checked.
        Thread.sleep(500)
        // Exactly one tracker event per auction id, even though the first bid was tracked three
        // times.
        assertEquals(listOf(1, 1), ids.map { id -> server.trackRequests.count { it.tracking.auction.id == id } })
        // Across all four track calls the pixel URL is fetched only once.
        assertEquals(1, server.httpRequests.count { it.path == "GET /track/pixel" })

        val views = server.viewRequests.size
        repeat(2) { SdkHolder.s2sRepository.sendView("${server.httpUrl}view", own) }
        // Asks for views + 2 entries within 1 500 ms, so a second send would have time to arrive,
        // then expects only one view for this auction.
        assertEquals(1, server.await(server.viewRequests, views + 2, 1_500).count { it.metadata!!.auction.id == own.bid_response.id })
    }

    @Test
    fun failedBillingIsRetriedStoredAndReplayedOnNextLoad() {
        val adResponse = load("interstitial_short")
        val auction = adResponse.bid_response.id
        server.failNext(AdServerStandIn.BILLING_NOTIFY, times = 4)
        SdkHolder.billingRepository.scheduleNotify(adResponse)
        // One call and three retries (after 0.5, 1 and 2 s), then the failure is reported and the request kept.
        TestSupport.waitFor { server.crashReports.any { "\"FAIL_BURL\"" in it.message as String } }
        val report = server.crashReports.first { "\"FAIL_BURL\"" in it.message as String }
        assertEquals(4, server.billingRequests.count { it.tracking.auction.id == auction })
        // The report message is JSON whose tags name the auction and the placement of the failed
        // billing notice.
        val tags = JSONObject(report.message as String).getJSONObject("tags")
        assertEquals(auction, tags.getString("res.auctionId"))
        assertEquals("interstitial_short", tags.getString("placement.id"))
        // After the last failure the request is kept in the billing repository's stored list.
        TestSupport.waitFor { SdkHolder.billingRepository.loadRequests().isNotEmpty() }

        // The next load replays the stored request. The fifth billing request for the auction
        // (four failed plus the replay) succeeds, and the stored list is emptied.
        load("interstitial_mraid")
        server.await(server.billingRequests, 5)
        TestSupport.waitFor { SdkHolder.billingRepository.loadRequests().isEmpty() }
        assertEquals(5, server.billingRequests.count { it.tracking.auction.id == auction })
    }
}
