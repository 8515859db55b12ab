package io.privonor.wave.sdk

import io.privonor.wave.TestSupport
import io.privonor.wave.standin.AdServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    @Test
    fun initializeAsksForConfig() {
        val app = TestSupport.pointAt(server)
        PrivonorWave.initialize(app)
        TestSupport.waitFor { server.configRequests.isNotEmpty() }
        println("calls: " + server.calls)
        assertEquals(1, server.configRequests.size)
    }
}
