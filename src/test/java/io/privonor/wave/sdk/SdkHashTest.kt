package io.privonor.wave.sdk

import io.privonor.wave.SdkHolder
import io.privonor.wave.TestSupport
import io.privonor.wave.standin.AdServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

/** The SDK hash rules of initialize: stored value, then argument, then manifest; a missing hash is only reported. */
@RunWith(RobolectricTestRunner::class)
class SdkHashTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    private fun stored() = SdkHolder.sharedPrefRepository.getPrefs().getString("io.privonor.wave.sdk.hash", null)

    private fun logged(message: String) = ShadowLog.getLogsForTag("PrivonorWave").any { it.msg == message }

    @Test
    fun hashPriorityAndMissingHash() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }

        // nowhere: reported, not thrown, and the config call without it fails without crashing the app
        val app = TestSupport.pointAt(server, hash = null)
        PrivonorWave.initialize(app)
        assertNull(stored())
        assertTrue(logged("Missing Sdk Hash"))
        TestSupport.waitFor { logged("TCFRepository#onFailure: error calling config") }
        Thread.sleep(300)
        assertEquals(emptyList<Throwable>(), crashes)

        // nothing stored: the argument before the manifest, an empty one as none
        TestSupport.pointAt(server, hash = "manifest-hash")
        PrivonorWave.initialize(app, "arg-hash")
        assertEquals("arg-hash", stored())
        SdkHolder.sharedPrefRepository.remove("io.privonor.wave.sdk.hash")
        PrivonorWave.initialize(app)
        assertEquals("manifest-hash", stored())
        SdkHolder.sharedPrefRepository.remove("io.privonor.wave.sdk.hash")
        PrivonorWave.initialize(app, "")
        assertEquals("manifest-hash", stored())

        // stored: kept over the manifest and an empty argument, replaced by another argument
        PrivonorWave.initialize(app, "new-hash")
        PrivonorWave.initialize(app, "")
        PrivonorWave.initialize(app)
        assertEquals("new-hash", stored())
    }
}
