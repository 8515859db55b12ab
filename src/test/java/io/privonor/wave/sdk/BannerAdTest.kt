package io.privonor.wave.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.privonor.wave.DimensionConverter
import io.privonor.wave.SdkHolder
import io.privonor.wave.TestSupport
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.Banner
import io.privonor.wave.sdk.banner.PrivonorBannerPosition
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import io.privonor.wave.standin.AdServerStandIn
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The banner jobs through PrivonorWave against the ad-server stand-in; one placement per test. */
@RunWith(RobolectricTestRunner::class)
class BannerAdTest {

    private lateinit var activity: Activity

    @Before
    fun start() {
        PrivonorWave.initialize(TestSupport.pointAt(server), cmpDisabled = true)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun webView(id: String) = SdkHolder.bannerEngine.webViews[id]!!.webView
    private fun html(id: String) = shadowOf(webView(id)).lastLoadDataWithBaseURL?.data.orEmpty()
    private fun requests(id: String) = server.adRequests.filter { it.placement_config_id == id }
    private fun auction(id: String, index: Int) = server.adResponses.filter { it.placement.id == id }[index].bid_response.id

    private fun nextStored(id: String) = SdkHolder.metadataRepository.isNextAdStored(id, PlacementType.BANNER)

    /** Loads and shows [id], then waits until the next ad is preloaded. */
    private fun loadAndShow(id: String, config: PrivonorBannerConfig, events: BannerEvents) {
        PrivonorWave.loadBannerAd(activity, id, config, events)
        TestSupport.waitFor { "loaded" in events }
        PrivonorWave.showBannerAd(id)
        TestSupport.waitFor { "shown" in events && nextStored(id) }
    }

    @Test
    fun loadRequestsTheConfiguredSizeAndCallsLoaded() {
        val events = BannerEvents()
        val config = PrivonorBannerConfig(PrivonorBannerSize.LEADERBOARD)
        PrivonorWave.loadBannerAd(activity, "banner_main", config, events)
        TestSupport.waitFor { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        assertEquals(Banner(728, 90), requests("banner_main").single().bid_request.banner)
        val webView = webView("banner_main")
        assertEquals(View.GONE, (webView.parent as View).visibility) // loaded, not shown yet
        val screenWidth = DimensionConverter.displayMetrics().widthPixels
        assertTrue(screenWidth < DimensionConverter.dpToPx(728f))
        assertEquals(screenWidth, webView.layoutParams.width) // capped to the screen
        assertEquals(DimensionConverter.dpToPx(90f), webView.layoutParams.height)

        // A second load of a displayable current ad answers at once, without a request.
        PrivonorWave.loadBannerAd(activity, "banner_main", config, events)
        assertEquals(listOf("loaded", "loaded"), events)
        assertEquals(1, requests("banner_main").size)
    }

    @Test
    fun showAttachesTheBannerAtItsPositionAndSizeAndHandsOnImpressionAndClick() {
        val events = BannerEvents()
        loadAndShow("banner_show", PrivonorBannerConfig(PrivonorBannerSize.RECTANGLE, PrivonorBannerPosition.TOP), events)
        assertEquals(listOf("loaded", "shown"), events)

        val webView = webView("banner_show")
        val container = webView.parent as FrameLayout
        assertSame(activity.findViewById<ViewGroup>(android.R.id.content), container.parent)
        assertEquals(View.VISIBLE, container.visibility)
        val params = webView.layoutParams as FrameLayout.LayoutParams
        assertEquals(DimensionConverter.dpToPx(300f), params.width)
        assertEquals(DimensionConverter.dpToPx(250f), params.height)
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, params.gravity)
        val auction = auction("banner_show", 0)
        assertTrue(html("banner_show").contains("Privonor stand-in banner banner_show 300x250"))

        // The impression: S2S view and billing for the shown auction.
        TestSupport.waitFor { server.viewRequests.any { it.view_url.endsWith("auction=$auction") } && server.billingRequests.isNotEmpty() }

        // A tap on the banner's link: S2S click, then the landing page opens from the host activity.
        val browser = ComponentName("test.browser", "test.browser.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        val link = "${server.httpUrl}landing?click=banner-$auction"
        webView.webViewClient.shouldOverrideUrlLoading(webView, webRequest(link))
        var opened: Intent? = null
        TestSupport.waitFor { shadowOf(activity).nextStartedActivity?.also { opened = it } != null }
        assertTrue(server.clickRequests.any { it.click_url == link })
        assertEquals(link, opened!!.data!!.getQueryParameter("click"))
    }

    @Test
    fun hideDetachesTheBannerAndALoadAndShowBringItBack() {
        val events = BannerEvents()
        loadAndShow("banner_hide", PrivonorBannerConfig(), events)
        val webView = webView("banner_hide")

        PrivonorWave.hideBannerAd("banner_hide")
        TestSupport.waitFor { "dismissed" in events }
        assertNull(webView.parent)
        assertNull(SdkHolder.bannerViewHandler.getEntry("banner_hide"))

        PrivonorWave.loadBannerAd(activity, "banner_hide", PrivonorBannerConfig(), events)
        PrivonorWave.showBannerAd("banner_hide")
        TestSupport.waitFor { events.count { it == "shown" } >= 2 && nextStored("banner_hide") }
        assertEquals(View.VISIBLE, (webView.parent as View).visibility)
        assertTrue(html("banner_hide").contains(auction("banner_hide", 1)))
    }

    @Test
    fun autoRefreshReloadsAtTheIntervalWhileStartedOnly() {
        val id = "banner_refresh" // refresh = 30 s
        val events = BannerEvents()
        loadAndShow(id, PrivonorBannerConfig(), events)
        assertTrue(html(id).contains(auction(id, 0)))
        PrivonorWave.startBannerAutoRefresh(id) // acts only after a stop: no load, the timer runs on

        advance(30) // the timer swaps in the preloaded ad and preloads the one after
        TestSupport.waitFor { html(id).contains(auction(id, 1)) && requests(id).size == 3 && nextStored(id) }
        assertEquals(2, events.count { it == "loaded" }) // a background load calls loaded too

        PrivonorWave.stopBannerAutoRefresh(id)
        advance(90)
        Thread.sleep(300)
        assertTrue(html(id).contains(auction(id, 1)))
        assertEquals(3, requests(id).size)

        PrivonorWave.startBannerAutoRefresh(id) // shows the stored next ad at once and restarts the timer
        TestSupport.waitFor { html(id).contains(auction(id, 2)) && requests(id).size == 4 && nextStored(id) }
        advance(30) // a stop while the next ad is still on its way keeps the shown ad
        TestSupport.waitFor { html(id).contains(auction(id, 3)) }
        PrivonorWave.stopBannerAutoRefresh(id)
        TestSupport.waitFor { nextStored(id) }
        Thread.sleep(500)
        TestSupport.waitFor { true }
        assertTrue(html(id).contains(auction(id, 3)))
    }

    @Test
    fun loadFailuresReachTheListenerWithTheReason() {
        val events = BannerEvents()
        PrivonorWave.loadBannerAd(activity, " ", PrivonorBannerConfig(), events)
        TestSupport.waitFor { events.isNotEmpty() }
        assertEquals(listOf("failed:Banner Placement Id is missing"), events)

        // A request the server answers with an error (after its retries): the server's reason.
        val listener = BannerEvents()
        PrivonorWave.loadBannerAd(activity, "banner_nofill", PrivonorBannerConfig(), listener)
        TestSupport.waitFor { listener.isNotEmpty() }
        assertTrue("$listener", listener.single().startsWith("failed:") && listener.single().contains("no fill for banner_nofill"))
    }

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    companion object {
        // Ads arrive after the main thread has run what the SDK posted (as on a device); the banner code counts on it.
        private val server = AdServerStandIn().start().apply { adAnswerDelayMillis = 200 }

        @AfterClass @JvmStatic fun stop() = server.close()
    }
}
