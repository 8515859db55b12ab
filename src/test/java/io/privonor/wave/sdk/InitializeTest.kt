package io.privonor.wave.sdk

import android.app.Activity
import android.os.Bundle
import android.os.LocaleList
import io.privonor.wave.ActivityEventListener
import io.privonor.wave.SdkHolder
import io.privonor.wave.TestSupport
import io.privonor.wave.UncaughtExceptionReporter
import io.privonor.wave.sdk.adapter.MetaAdapterInfo
import io.privonor.wave.sdk.adapter.PrivonorAdaptersType
import io.privonor.wave.standin.AdServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: initialize, called as an app calls it (twice), against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    @Test
    fun initializeStartsTheSdk() {
        val app = TestSupport.pointAt(server)
        app.resources.configuration.setLocales(LocaleList.forLanguageTags("de-DE,en-US,en-GB"))
        server.configVersion = 5
        val appHandler = Thread.UncaughtExceptionHandler { _, _ -> }
        Thread.setDefaultUncaughtExceptionHandler(appHandler)
        val meta = MetaAdapterInfo("meta-app", "meta-placement")
        PrivonorWave.enableMetaAdapter(meta)

        PrivonorWave.initialize(app)
        PrivonorWave.initialize(app)

        // the crash reporter wraps the app's handler once
        val reporter = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(reporter is UncaughtExceptionReporter)
        val previous = UncaughtExceptionReporter::class.java.getDeclaredField("previousHandler")
        assertSame(appHandler, previous.apply { isAccessible = true }.get(reporter))

        // the lifecycle callbacks are registered once: one created activity, one event
        var created = 0
        SdkHolder.activityLifecycleCallbacks.value.addCallback(object : ActivityEventListener {
            override fun onActivityCreated(activity: Activity) { created++ }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        Robolectric.buildActivity(Activity::class.java).create(Bundle())
        assertEquals(1, created)

        // the adapter set before initialize was started with its info
        assertSame(meta, SdkHolder.adapterFactory.getAdapter(PrivonorAdaptersType.META).adInstance)

        // the config request reaches the stand-in with each locale's language and no stored version, under the stored hash
        val request = server.await(server.configRequests).first()
        assertEquals(listOf("de", "en", "en"), request.languages)
        assertNull(request.config_version)
        assertEquals("test-sdk-hash", server.calls.first { it.path == AdServerStandIn.CONFIG }.headers["x-privonor-sdk-hash"])
        // its answer reaches TcfConfigCallback, which stores the answered version
        val consentPrefs = SdkHolder.consentManager.pref.getPreferences()
        TestSupport.waitFor { consentPrefs.getInt("io.privonor_CURRENT_CONFIG_VERSION", -1) == 5 }
        assertEquals(1, server.configRequests.size)

        // no consent saved yet; cmpDisabled = true sets the CMP flag, which counts as consent
        assertFalse(PrivonorWave.hasUserConsent())
        PrivonorWave.initialize(app, cmpDisabled = true)
        assertTrue(PrivonorWave.hasUserConsent())
        // the manifest's "yes" sets it too, unless cmpDisabled is null
        SdkHolder.consentManager.isShowing.set(false)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("io.privonor.wave.cmp.disabled", "yes")
        PrivonorWave.initialize(app, cmpDisabled = null)
        assertFalse(PrivonorWave.hasUserConsent())
        PrivonorWave.initialize(app)
        assertTrue(PrivonorWave.hasUserConsent())
    }
}
