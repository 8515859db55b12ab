package io.privonor.wave.sdk

import android.content.Context
import android.os.LocaleList
import io.privonor.wave.TestSupport
import io.privonor.wave.standin.AdServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

/** The background config check asks again only when the stored config is over a day old. */
@RunWith(RobolectricTestRunner::class)
class ConfigExpiryTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    @Test
    fun configIsRequestedOnlyWhenExpired() {
        val app = TestSupport.pointAt(server)
        app.resources.configuration.setLocales(LocaleList.forLanguageTags("de-DE,en-US,en-GB"))
        val consentPrefs = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        consentPrefs.edit()
            .putLong("io.privonor_LAST_UPDATE_OF_CONFIG", now - TimeUnit.HOURS.toMillis(23))
            .putInt("io.privonor_CURRENT_CONFIG_VERSION", 7)
            .commit()

        PrivonorWave.initialize(app)
        TestSupport.waitFor {
            ShadowLog.getLogsForTag("PrivonorWave").any { it.msg == "TCFRepository#checkAndUpdateConfig: Data not expired yet!" }
        }
        assertEquals(0, server.configRequests.size)

        consentPrefs.edit().putLong("io.privonor_LAST_UPDATE_OF_CONFIG", now - TimeUnit.HOURS.toMillis(25)).commit()
        PrivonorWave.initialize(app)
        val request = server.await(server.configRequests).single()
        assertEquals(listOf("de", "en", "en"), request.languages)
        assertEquals(7, request.config_version)
    }
}
