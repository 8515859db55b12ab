/*
 * Tests that an interstitial show is held behind the consent screen until consent is given, and
 * bypasses it when cmpDisabled is set. ConsentSupport.initialize waits for a stored consent
 * config, the load reports to AdEvents, and the first show queues the consent activity on layer 1
 * instead of the ad activity. Accepting all releases the held show. The stored TC string is then
 * removed, and a second initialize with cmpDisabled = true makes consent count as given, so the
 * screen only reports finished and the ad opens directly.
 */
package io.privonor.wave.sdk

import android.app.Activity
import io.privonor.wave.R
import io.privonor.wave.TestSupport
import io.privonor.wave.sdk.ConsentSupport.click
import io.privonor.wave.standin.AdServerStandIn
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One scenario: without consent the interstitial waits for the consent screen; with cmpDisabled it shows at once. */
@RunWith(RobolectricTestRunner::class)
class ConsentGateTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    private companion object { const val AD_ACTIVITY = "io.privonor.wave.ui.adview.WaveAdViewActivity" }

    @Test
    fun showWaitsForConsentUnlessCmpDisabled() {
        val consent = ConsentSupport.initialize(server)
        val load = AdEvents()
        PrivonorWave.loadInterstitialAd("interstitial_mraid", load)
        TestSupport.waitFor { load.lines.isNotEmpty() }
        assertEquals(listOf("loaded interstitial_mraid"), load.lines)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        PrivonorWave.showInterstitialAd(host, "interstitial_mraid")
        // startedScreen consumes the queued consent intent, so the next check sees only starts
        // that come after it.
        val controller = ConsentSupport.startedScreen(host, layer = 1)
        // Nothing else is queued while consent is pending, so the ad activity has not started yet.
        assertNull(shadowOf(host).nextStartedActivity)
        controller.get().click(R.id.accept_all_button)
        controller.destroy()
        // The click on accept-all lets the held show go ahead with the ad activity.
        assertEquals(AD_ACTIVITY, shadowOf(host).nextStartedActivity.component?.className)

        // cmpDisabled: consent counts as given and the screen is not opened.
        consent.pref.getPreferences().edit().remove("IABTCF_TCString").commit()
        // With the IABTCF_TCString key removed, consent reads as not given again.
        assertFalse(PrivonorWave.hasUserConsent())
        PrivonorWave.initialize(host.application, cmpDisabled = true)
        assertTrue(PrivonorWave.hasUserConsent())
        val events = ConsentSupport.Events()
        PrivonorWave.openConsentScreen(host, events)
        PrivonorWave.showInterstitialAd(host, "interstitial_mraid")
        // No "presented": the consent screen is never shown while cmpDisabled holds.
        assertEquals(listOf("finished"), events.list)
        assertEquals(AD_ACTIVITY, shadowOf(host).nextStartedActivity.component?.className)
        // Exactly one activity was started, the ad, and no consent screen followed it.
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
