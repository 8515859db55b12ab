package io.privonor.wave.sdk

import io.privonor.wave.MetadataRepository
import io.privonor.wave.SdkHolder
import io.privonor.wave.TestSupport
import io.privonor.wave.api.ssp.service.v1.RequestAdRequest
import io.privonor.wave.standin.AdServerStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** Job 2: the setters store their values, and the next ad request carries them. */
@RunWith(RobolectricTestRunner::class)
class SettersTest {
    /**
     * The server is started once, when the class is loaded, and shared by all tests, so its
     * request list also holds requests from earlier tests.
     */
    companion object {
        private val server = AdServerStandIn().start()

        @JvmStatic @AfterClass fun stop() = server.close()
    }

    /**
     * A getter rather than a stored value, so each read goes through the repository current after
     * the latest initialize.
     */
    private val prefs get() = SdkHolder.sharedPrefRepository.getPrefs()

    @Before fun start() = PrivonorWave.initialize(TestSupport.pointAt(server))

    /**
     * Waits for a request with this placement id, then takes the last one, because earlier tests
     * may have left older requests for the same placement on the shared server.
     */
    private fun requestFor(placementId: String): RequestAdRequest {
        PrivonorWave.loadInterstitialAd(placementId)
        TestSupport.waitFor { server.adRequests.any { it.placement_config_id == placementId } }
        return server.adRequests.last { it.placement_config_id == placementId }
    }

    @Test
    fun settersReachTheNextAdRequest() {
        // A fixed timestamp, so the install time can be compared exactly in milliseconds both in
        // the request and in the preferences.
        val installed = Date(1_700_000_000_000)
        PrivonorWave.setUserId("user-42")
        PrivonorWave.setUserProfile(PrivonorUserProfile(PrivonorGender.FEMALE, 1990))
        PrivonorWave.setUAParameters(UserAcquisitionParameters("net", "chan", "sub", installed))
        PrivonorWave.w("unity", "4.2")
        PrivonorWave.setAutoReload(true)

        val request = requestFor("interstitial_mraid")
        val user = request.bid_request.user!!
        assertEquals("user-42", user.ext!!.external_user_id)
        // The gender enum is expected in the request as a lowercase string.
        assertEquals("female", user.gender)
        assertEquals(1990, user.yob)
        val ua = request.ua!!
        assertEquals(listOf("net", "chan", "sub"), listOf(ua.network, ua.channel, ua.sub_id))
        assertEquals(installed.time, ua.installed_at!!.time)
        assertEquals("unity" to "4.2", request.wrapper!!.network_wrapper_name to request.wrapper!!.native_network_wrapper_version)

        // The test waits for the stored version rather than reading it at once, so it does not
        // rely on the preference write having finished when the request arrives; the other keys
        // are read only after that.
        TestSupport.waitFor { prefs.getString("io.privonor.wave.WRAPPER_VERSION", null) == "4.2" }
        assertEquals("unity", prefs.getString("io.privonor.wave.WRAPPER_NAME", null))
        // The default of 0 makes a missing key fail the comparison instead of matching by chance.
        assertEquals(installed.time, prefs.getLong("io.privonor.wave.UA_PARAMETERS_INSTALLEDAT", 0))
        assertTrue(prefs.getBoolean("io.privonor.wave.AUTO_RELOAD_KEY", false))
    }

    @Test
    fun emptyValuesKeepTheStoredOnes() {
        PrivonorWave.setUserId("user-7")
        PrivonorWave.setUserProfile(PrivonorUserProfile(PrivonorGender.MALE, 1980))
        PrivonorWave.setUAParameters(UserAcquisitionParameters("net", "chan", "sub", Date(1_600_000_000_000)))

        PrivonorWave.setUserId("")
        PrivonorWave.setUserProfile(PrivonorUserProfile(PrivonorGender.UNKNOWN, -1))
        PrivonorWave.setUserProfile(null)
        PrivonorWave.setUAParameters(UserAcquisitionParameters(null, "chan2", null, null))

        // the request takes the last parameters object as set: missing strings empty, no install time
        val request = requestFor("interstitial_vast")
        assertEquals("user-7", request.bid_request.user!!.ext!!.external_user_id)
        assertEquals("male", request.bid_request.user!!.gender)
        assertEquals(1980, request.bid_request.user!!.yob)
        val ua = request.ua!!
        // The null network arrives as an empty string, while the null sub id stays null.
        assertEquals(listOf("", "chan2", null), listOf(ua.network, ua.channel, ua.sub_id))
        // With no install date, installed_at is still present, with a time of 0 and a tz offset of
        // 0.
        assertEquals(0L to 0, ua.installed_at!!.time to ua.installed_at!!.tz_offset)

        // after a restart (no object in memory) the stored values apply: the null fields kept the earlier ones
        MetadataRepository.cache.remove("io.privonor.wave.UA_PARAMETERS_OBJECT")
        // The stored values merge both calls: network "net" and sub id "sub" from the first call,
        // channel "chan2" from the second, and the install time of the first call.
        val restored = requestFor("interstitial_short").ua!!
        assertEquals(listOf("net", "chan2", "sub"), listOf(restored.network, restored.channel, restored.sub_id))
        assertEquals(1_600_000_000_000, restored.installed_at!!.time)
    }
}
