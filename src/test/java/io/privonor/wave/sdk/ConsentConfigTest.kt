package io.privonor.wave.sdk

import io.privonor.wave.ConsentManager
import io.privonor.wave.SdkHolder
import io.privonor.wave.TcfConfigCallback
import io.privonor.wave.TestSupport
import io.privonor.wave.ThreadMode
import io.privonor.wave.api.config.service.v1.Config
import io.privonor.wave.api.config.service.v1.ConfigRequest
import io.privonor.wave.standin.AdServerStandIn
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicBoolean

/** One scenario: the consent config is fetched during initialize, stored, kept within the expiry, kept on a failed download. */
@RunWith(RobolectricTestRunner::class)
class ConsentConfigTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    @Test
    fun configIsFetchedStoredAndKeptUntilExpiry() {
        val app = TestSupport.pointAt(server)
        PrivonorWave.initialize(app)
        val consent = SdkHolder.consentManager
        val prefs = consent.pref.getPreferences()
        TestSupport.waitFor { consent.readTcfModel() != null }

        assertTrue("en" in server.configRequests[0].languages)
        assertNull(server.configRequests[0].config_version)
        val stored = consent.readTcfModel()!!
        assertEquals("${server.httpUrl}consent/en.json", stored.tcf.config_url)
        with(stored.tcfConfig!!) {
            assertEquals(setOf("1", "2"), gvlModel.purposes.keys)
            assertEquals(listOf(1, 1, 1), listOf(gvlModel.specialPurposes!!.size, gvlModel.features!!.size, gvlModel.specialFeatures!!.size))
            assertEquals("IP addresses", gvlModel.dataCategories!!["1"]!!.name)
            assertEquals(listOf(2), gvlModel.vendors["755"]!!.legIntPurposes)
            assertEquals(setOf("89"), googleVendors!!.keys)
            assertEquals(setOf("3001"), additionalVendors!!.keys)
            assertTrue(privacyPolicyText!!.contains("{partners-number}"))
        }
        assertEquals(1, prefs.getInt("io.privonor_CURRENT_CONFIG_VERSION", -1))
        val fetchedAt = prefs.getLong("io.privonor_LAST_UPDATE_OF_CONFIG", 0)
        assertTrue(fetchedAt > 0)

        // Within the expiry a second initialize does not ask again.
        PrivonorWave.initialize(app)
        val checked = AtomicBoolean() // the config check runs on the same one-thread executor, before this
        SdkHolder.taskExecutors.executeOn(ThreadMode.Default) { checked.set(true) }
        TestSupport.waitFor { checked.get() }
        Thread.sleep(300)
        assertFalse(consent.isLoading.get())
        assertEquals(1, server.configRequests.size)

        // Past the expiry it asks again, with the stored version.
        prefs.edit().putLong("io.privonor_LAST_UPDATE_OF_CONFIG", fetchedAt - ConsentManager.ONE_DAY_MILLIS - 1).commit()
        PrivonorWave.initialize(app)
        server.await(server.configRequests, 2)
        assertEquals(1, server.configRequests[1].config_version)
        TestSupport.waitFor { !consent.isLoading.get() }

        // A config file that cannot be downloaded is reported and leaves the stored config as it was.
        val before = consent.readTcfModel()
        consent.isLoading.set(true)
        val unreachable = stored.tcf.copy(config_url = "http://127.0.0.1:1/consent/en.json", config_version = 2)
        TcfConfigCallback<ConfigRequest>(consent).onSuccess(consent.configService.RequestConfig(), Config(tcf = unreachable))
        TestSupport.waitFor { !consent.isLoading.get() }
        assertTrue("stored config kept", before == consent.readTcfModel())

        // Loading also ends on a config file the server does not have, and on a config without TCF
        // or without a config URL.
        consent.isLoading.set(true)
        val missing = stored.tcf.copy(config_url = "${server.httpUrl}consent/none.json")
        TcfConfigCallback<ConfigRequest>(consent).onSuccess(consent.configService.RequestConfig(), Config(tcf = missing))
        TestSupport.waitFor { !consent.isLoading.get() }
        for (config in listOf(Config(), Config(tcf = stored.tcf.copy(config_url = null)))) {
            consent.isLoading.set(true)
            TcfConfigCallback<ConfigRequest>(consent).onSuccess(consent.configService.RequestConfig(), config)
            assertFalse(consent.isLoading.get())
        }
    }
}
