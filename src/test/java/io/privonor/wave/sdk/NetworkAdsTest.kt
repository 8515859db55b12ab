/*
 * Tests ads won by the Meta, Mintegral, Pangle and Vungle adapters: full-screen loads, shows and
 * closes with their callbacks, banners attached to the host activity and shown, and failures
 * reaching the error callbacks. Before each test, init initializes the SDK again with cmpDisabled
 * = true, enables all four adapters with fixed app and placement values, and builds a new host
 * activity. load returns a new AdEvents once it holds its first line.
 */
package io.privonor.wave.sdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import io.privonor.wave.TestSupport
import io.privonor.wave.sdk.adapter.MetaAdapterInfo
import io.privonor.wave.sdk.adapter.MintegralAdapterInfo
import io.privonor.wave.sdk.adapter.PangleAdapterInfo
import io.privonor.wave.sdk.adapter.PrivonorAdaptersType
import io.privonor.wave.sdk.adapter.VungleAdapterInfo
import io.privonor.wave.standin.AdServerStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Ads won by a network: loaded through its adapter with the bid payload, shown and closed with the app's callbacks. */
@RunWith(RobolectricTestRunner::class)
class NetworkAdsTest {

    companion object {
        // Ads arrive after the main thread has run what the SDK posted (as on a device), as in BannerAdTest.
        val server = AdServerStandIn().start().apply { adAnswerDelayMillis = 200 }
        @JvmStatic @AfterClass fun stop() = server.close()
    }

    private lateinit var host: Activity

    @Before fun init() {
        PrivonorWave.initialize(TestSupport.pointAt(server), cmpDisabled = true)
        PrivonorWave.enableMetaAdapter(MetaAdapterInfo("meta-app", "meta-placement"))
        PrivonorWave.enableMintegralAdapter(MintegralAdapterInfo("mtg-app", "mtg-key", "mtg-placement", "mtg-unit"))
        PrivonorWave.enablePangleAdapter(PangleAdapterInfo("pangle-app", "pangle-placement"))
        PrivonorWave.enableVungleAdapter(VungleAdapterInfo("vungle-app", "vungle-placement"))
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun load(id: String, rewarded: Boolean): AdEvents {
        val events = AdEvents()
        if (rewarded) PrivonorWave.loadRewardedAd(id, events) else PrivonorWave.loadInterstitialAd(id, events)
        TestSupport.waitFor { events.lines.isNotEmpty() }
        return events
    }

    @Test
    fun networkInterstitialAndRewardedAdsLoadShowAndClose() {
        // Each placement is paired with its expected reward amount; null marks an interstitial and
        // alone decides which load, check and show calls are used.
        val ads = listOf(
            "meta_interstitial" to null, "mintegral_interstitial" to null, "pangle_interstitial" to null,
            "vungle_interstitial" to null, "meta_rewarded" to 1f, "mintegral_rewarded" to 3f, "pangle_rewarded" to 2f,
            "vungle_rewarded" to 4f,
        )
        for ((id, reward) in ads) {
            val rewarded = reward != null
            val events = load(id, rewarded)
            // The id is the assertion message, so a failure names the placement.
            assertEquals(id, listOf("loaded $id"), events.lines)
            assertTrue(id, if (rewarded) PrivonorWave.isRewardedAdAvailable(id) else PrivonorWave.isInterstitialAdAvailable(id))

            if (rewarded) PrivonorWave.showRewardedAd(host, id, events) else PrivonorWave.showInterstitialAd(host, id, events)
            // Network callbacks may arrive in any order, so both lists are sorted before
            // comparing; the reward line comes from the Float, so 1f gives "rewarded 1.0".
            TestSupport.waitFor { "closed" in events.lines }
            val expected = listOfNotNull("loaded $id", "shown", reward?.let { "rewarded $it" }, "closed")
            assertEquals(id, expected.sorted(), events.lines.sorted())
            // A shown ad is used up and no longer available.
            assertFalse(id, if (rewarded) PrivonorWave.isRewardedAdAvailable(id) else PrivonorWave.isInterstitialAdAvailable(id))
        }
    }

    /** The shown views under [view] whose class is from the SDK package [prefix]. */
    private fun shownViews(view: View, prefix: String): List<View> =
        (if (view is ViewGroup) (0 until view.childCount).flatMap { shownViews(view.getChildAt(it), prefix) } else emptyList()) +
            listOfNotNull(view.takeIf { it.javaClass.name.startsWith(prefix) && it.isShown })

    @Test
    fun networkBannersAreAttachedAndShown() {
        // Each banner id maps to the package prefix of its network's view classes; shownViews
        // walks the decor view tree and keeps views with that prefix that are shown.
        val sdks = mapOf("meta_banner" to "com.facebook", "mintegral_banner" to "com.mbridge",
            "pangle_banner" to "com.bytedance", "vungle_banner" to "com.vungle")
        for ((id, sdk) in sdks) {
            val events = BannerEvents()
            PrivonorWave.loadBannerAd(host, id, PrivonorBannerConfig(), events)
            TestSupport.waitFor { "loaded" in events }
            // After the load, no network view may be shown yet.
            assertTrue(id, shownViews(host.window.decorView, sdk).isEmpty())

            // The network view's impression (Meta: the show itself) is what reports it shown.
            PrivonorWave.showBannerAd(id)
            // Exactly one shown network view must appear, together with the "shown" event.
            TestSupport.waitFor { "shown" in events && shownViews(host.window.decorView, sdk).size == 1 }
            // Sorting means the order of loaded and shown is not checked.
            assertEquals(id, listOf("loaded", "shown"), events.sorted())
        }
    }

    @Test
    fun failedNetworkLoadOrShowReachesTheErrorCallback() {
        // Rewarded and interstitial no-bid placements alternate; single() requires exactly one
        // line, and it must be an error.
        for ((id, rewarded) in listOf("meta_nobid" to true, "mintegral_nobid" to false, "pangle_nobid" to true, "vungle_nobid" to false)) {
            val events = load(id, rewarded)
            assertTrue(id + events.lines, events.lines.single().startsWith("error "))
        }
        for (id in listOf("meta_banner_nobid", "mintegral_banner_nobid", "pangle_banner_nobid", "vungle_banner_nobid")) {
            val events = BannerEvents()
            PrivonorWave.loadBannerAd(host, id, PrivonorBannerConfig(), events)
            TestSupport.waitFor { events.isNotEmpty() }
            // all accepts any count of failed lines but fails on any other line, such as "loaded".
            assertTrue(id + events, events.all { it.startsWith("failed:") }) // Mintegral tells it twice
        }
        // A network ad whose adapter was removed cannot be shown.
        val events = load("meta_interstitial_2", rewarded = false)
        // The META adapter is removed after the load succeeded, so the cached ad cannot be shown
        // and the show answers with the not-available error.
        PrivonorWave.setAdapter(PrivonorAdaptersType.META, null, null)
        PrivonorWave.showInterstitialAd(host, "meta_interstitial_2", events)
        TestSupport.waitFor { events.lines.size > 1 }
        assertEquals(listOf("loaded meta_interstitial_2", "error Ad is not available"), events.lines)
    }
}
