package io.privonor.wave

import io.privonor.wave.sdk.PrivonorWave
import io.privonor.wave.standin.AdServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The crash endpoint's answer is kept: Timeout spaces one hash's reports, Enabled false ends reporting. */
@RunWith(RobolectricTestRunner::class)
class ReportAnswerTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    @Test
    fun timeoutAndEnabledAnswersAreHonoured() {
        PrivonorWave.initialize(TestSupport.pointAt(server))
        val reporter = reporterFor(server)
        val e = IllegalStateException("again")
        server.crashTimeoutSeconds = 0
        reporter.reportError("T", e)
        server.await(server.crashReports, 1)
        Thread.sleep(1_500) // over a whole second past a Timeout of 0
        reporter.reportError("T", e)
        assertEquals(2, server.await(server.crashReports, 2).size)
        Thread.sleep(500) // that send and its answer (Enabled) end before reporting is switched off

        server.crashReportsEnabled = false
        reporter.reportError("T", IllegalStateException("switches reporting off"))
        server.await(server.crashReports, 3)
        TestSupport.waitFor { SdkHolder.sharedPrefRepository.getPrefs().getString("io.privonor.wave.SENTRY_RESPONSE", "")!!.contains("false") }
        reporter.reportError("T", IllegalStateException("not sent"))
        // A reporter built later (next start) reads the stored answer.
        reporterFor(server).reportError("T", IllegalStateException("not sent either"))
        assertEquals(3, server.await(server.crashReports, 4, 1_500).size)
    }
}
