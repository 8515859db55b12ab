/*
 * Checks that, before initialize, every public PrivonorWave call does nothing but log the
 * initialize hint. The never() helper builds a reflection proxy for any listener interface whose
 * every method throws AssertionError, so a callback reaching a listener fails the test. The calls
 * run once each, in list order; then the hint lines in ShadowLog must equal the number of calls,
 * the Boolean answers must all be false, and the SDK must still be uninitialized.
 */
package io.privonor.wave.sdk

import android.app.Activity
import android.util.Log
import io.privonor.wave.SdkHolder
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy
import java.util.Date

/** Jobs 3 and 4: before initialize every public call only logs the hint; no consent (setAdapter: AdaptersTest). */
@RunWith(RobolectricTestRunner::class)
class BeforeInitializeTest {

    /** A listener of any of the SDK's interfaces that fails the test when it is called. */
    private inline fun <reified T : Any> never(): T = Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java)
    ) { _, method, _ -> throw AssertionError("${method.name} called before initialize") } as T

    @Test
    fun callsBeforeInitializeOnlyLog() {
        // Makes Log.isLoggable answer true for this tag from INFO up, so the hint count does not
        // rest on the default log level.
        ShadowLog.setLoggable("PrivonorWave", Log.INFO)
        // The activity is only built, not set up: it serves as the host argument, and no call
        // should ever reach it.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Typing each entry as () -> Any? lets calls with Unit, Boolean or other results share one
        // list; the 23 entries give 23 expected hints.
        val calls = listOf<() -> Any?>(
            { PrivonorWave.hasUserConsent() },
            { PrivonorWave.openConsentScreen(activity, never()) },
            { PrivonorWave.setUserId("user-1") },
            { PrivonorWave.setUserProfile(PrivonorUserProfile(PrivonorGender.MALE, 1980)) },
            { PrivonorWave.setUAParameters(UserAcquisitionParameters("n", "c", "s", Date())) },
            { PrivonorWave.w("unity", "4.2") },
            { PrivonorWave.setAutoReload(true) },
            { PrivonorWave.loadInterstitialAd("p1", never()) },
            { PrivonorWave.loadRewardedAd("p2", never()) },
            { PrivonorWave.loadBannerAd(activity, "p3", PrivonorBannerConfig(), never<PrivonorBannerAdListener>()) },
            { PrivonorWave.loadMockedMraid(activity, "p4", "mraid", never()) },
            { PrivonorWave.loadMockedVast("p5", 0, PlacementType.VIDEO_INTERSTITIAL, never()) },
            { PrivonorWave.showInterstitialAd(activity, "p1", never()) },
            { PrivonorWave.showRewardedAd(activity, "p2", never()) },
            { PrivonorWave.showBannerAd("p3") },
            { PrivonorWave.hideBannerAd("p3") },
            { PrivonorWave.startBannerAutoRefresh("p3") },
            { PrivonorWave.stopBannerAutoRefresh("p3") },
            { PrivonorWave.isInterstitialAdAvailable("p1") },
            { PrivonorWave.isRewardedAdAvailable("p2") },
            { PrivonorWave.addAdImpressionDataListener(never()) },
            { PrivonorWave.removeAdImpressionDataListener(never()) },
            { PrivonorWave.reportSilentException(RuntimeException("x"), emptyMap()) },
        )
        // Each call runs exactly once here; a listener callback would throw at this point.
        val answers = calls.map { it() }

        // Only exact matches of the hint text are counted, so other log lines from the tag do not
        // change the total.
        val hints = ShadowLog.getLogsForTag("PrivonorWave")
            .count { it.msg == "Please make sure you call PrivonorWave.initialize(applicationContext);" }
        assertEquals(calls.size, hints)
        // Exactly three answers are Boolean (hasUserConsent and the two availability checks), and
        // each must be false.
        assertEquals(listOf(false, false, false), answers.filterIsInstance<Boolean>())
        // No call may initialize the SDK as a side effect.
        assertFalse(SdkHolder.isInitialized())
    }
}
