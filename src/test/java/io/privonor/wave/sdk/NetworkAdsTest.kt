package io.privonor.wave.sdk

import android.app.Activity
import android.view.View
import io.privonor.wave.TestSupport
import io.privonor.wave.sdk.adapter.MetaAdapterInfo
import io.privonor.wave.sdk.adapter.MintegralAdapterInfo
import io.privonor.wave.sdk.adapter.PangleAdapterInfo
import io.privonor.wave.sdk.adapter.VungleAdapterInfo
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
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
        val server = AdServerStandIn().start()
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

    private fun load(id: String, rewarded: Boolean, events: AdEvents = AdEvents()): AdEvents {
        if (rewarded) PrivonorWave.loadRewardedAd(id, events) else PrivonorWave.loadInterstitialAd(id, events)
        TestSupport.waitFor { events.lines.isNotEmpty() }
        return events
    }

    @Test
    fun networkInterstitialAndRewardedAdsLoadShowAndClose() {
        val ads = listOf(
            "meta_interstitial" to null, "mintegral_interstitial" to null, "pangle_interstitial" to null,
            "vungle_interstitial" to null, "meta_rewarded" to 1f, "mintegral_rewarded" to 3f, "pangle_rewarded" to 2f,
            "vungle_rewarded" to 4f,
        )
        for ((id, reward) in ads) {
            val rewarded = reward != null
            val events = load(id, rewarded)
            assertEquals(listOf("loaded $id"), events.lines)
            assertTrue(id, if (rewarded) PrivonorWave.isRewardedAdAvailable(id) else PrivonorWave.isInterstitialAdAvailable(id))

            if (rewarded) PrivonorWave.showRewardedAd(host, id, events) else PrivonorWave.showInterstitialAd(host, id, events)
            TestSupport.waitFor { "closed" in events.lines }
            val expected = listOfNotNull("loaded $id", "shown", reward?.let { "rewarded $it" }, "closed")
            assertEquals(id, expected.sorted(), events.lines.sorted())
            assertFalse(id, if (rewarded) PrivonorWave.isRewardedAdAvailable(id) else PrivonorWave.isInterstitialAdAvailable(id))
        }
    }

    @Test
    fun networkBannersAreAttachedAndShown() {
        for (id in listOf("meta_banner", "mintegral_banner", "pangle_banner", "vungle_banner")) {
            val events = mutableListOf<String>()
            val listener = object : PrivonorBannerAdListener {
                override fun onBannerAdLoaded() { events += "loaded" }
                override fun onBannerAdLoadFailed(exception: Exception) { events += "failed ${exception.message}" }
                override fun onBannerAdShown() { events += "shown" }
                override fun onBannerAdDismissed() { events += "dismissed" }
            }
            PrivonorWave.loadBannerAd(host, id, PrivonorBannerConfig(), listener)
            TestSupport.waitFor { events.isNotEmpty() }
            PrivonorWave.showBannerAd(id)
            TestSupport.waitFor { "shown" in events }
            println("$id: $events")
        }
    }

    @Test
    fun failedNetworkLoadOrShowReachesOnError() {
        for ((id, rewarded) in listOf("meta_nobid" to true, "mintegral_nobid" to false, "pangle_nobid" to true, "vungle_nobid" to false)) {
            val events = load(id, rewarded)
            println("$id: ${events.lines}")
            assertTrue(id, events.lines.single().startsWith("error "))
        }
    }
}
