/*
 * Checks crash reporting end to end against a local test server. reporterFor builds a reporter
 * from SdkHolder's repositories whose HTTP client redirects every request to that server, and
 * routeReportsTo puts it into SdkHolder's lazy field before first use. The class sets this up
 * once, so both tests share one server and one reporter. Each test notes the report count before
 * it acts and looks only at later reports.
 */
package io.privonor.wave

import io.privonor.wave.sdk.PrivonorWave
import io.privonor.wave.standin.AdServerStandIn
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A SentryReporter on SdkHolder's parts whose client sends the report URL (kept as written) to [server]. */
internal fun reporterFor(server: AdServerStandIn): SentryReporter {
    val target = server.httpUrl.toHttpUrl()
    // Only scheme, host and port are replaced, so path, query and headers reach the server as the
    // reporter wrote them.
    val client = OkHttpClient.Builder().addInterceptor { c ->
        val url = c.request().url.newBuilder().scheme("http").host(target.host).port(target.port).build()
        c.proceed(c.request().newBuilder().url(url).build())
    }.build()
    return SentryReporter(
        SdkHolder.application, SdkHolder.metadataRepository, SdkHolder.userIdRepository, DeviceUtil(),
        ExecutorManager.getInstance(), HttpClient(client), SdkHolder.sharedPrefRepository
    )
}

/** Has SdkHolder build its SentryReporter (first use) with [reporterFor]. */
internal fun routeReportsTo(server: AdServerStandIn) {
    // Reads the static backing field Kotlin gives the by lazy property and replaces its
    // initializer; this takes effect only if the property has not been read yet, because a lazy
    // that holds a value never calls its initializer again.
    val lazy = SdkHolder::class.java.getDeclaredField("sentryReporter\$delegate").apply { isAccessible = true }.get(null)
    lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, { reporterFor(server) })
}

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {

    companion object {
        lateinit var server: AdServerStandIn
        /**
         * Routing is set up before any test initializes the SDK, as the lazy swap requires.
         */
        @BeforeClass @JvmStatic fun start() { server = AdServerStandIn().start().also { routeReportsTo(it) } }
        @AfterClass @JvmStatic fun stop() = server.close()

        /**
         * Sign 1 makes the digest bytes read as a positive number, and %064x pads with zeros, so a
         * digest with a leading zero byte still gives 64 hex digits.
         */
        fun sha256(s: String) = "%064x".format(BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.toByteArray())))
    }

    private fun body(r: AdServerStandIn.Received) = JSONObject(r.message as String)

    @Test
    fun uncaughtCrashIsPostedThenHandedOn() {
        val handedOn = CopyOnWriteArrayList<Throwable>()
        // Set before initialize; the assertion below shows both crashes still reach it with the
        // SDK in place.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        PrivonorWave.initialize(TestSupport.pointAt(server))
        val before = server.crashReports.size
        // Not the SDK's: handed on, not reported.
        val foreign = RuntimeException("app").apply { stackTrace = arrayOf(StackTraceElement("com.app.Main", "run", "Main.kt", 1)) }
        val crash = IllegalStateException("boom", foreign)
        // Each exception is thrown on its own thread, which is joined so the handler has run
        // before the check.
        for (e in listOf(foreign, crash)) Thread { throw e }.apply { start(); join() }
        assertEquals(listOf<Throwable>(foreign, crash), handedOn)

        server.await(server.crashReports, before + 1)
        // A bounded wait for a second report, then single(), shows the foreign exception produced
        // none.
        val report = server.await(server.crashReports, before + 2, 1_000).drop(before).single()
        assertTrue(report.path, report.path.matches(Regex("POST ${AdServerStandIn.CRASH_PATH}[0-9a-f]{40,64}")))
        assertEquals("application/json; charset=utf-8", report.headers["Content-Type"])
        assertEquals("test-sdk-hash", report.headers["x-privonor-sdk-hash"])
        assertEquals(sha256("UNCAUGHT_EXCEPTION"), report.headers["x-privonor-err-message-hash"])
        assertEquals(SdkHolder.userIdRepository.userId, report.headers["x-privonor-user-id"])
        assertEquals("35", report.headers["x-privonor-android-version"])
        val json = body(report)
        assertEquals("FATAL", json.getString("level"))
        assertEquals("UNCAUGHT_EXCEPTION", json.getJSONObject("message").getString("formatted"))
        val values = json.getJSONObject("exception").getJSONArray("values")
        // The cause chain is listed outer first: boom, then its cause app.
        assertEquals("boom", values.getJSONObject(0).getString("value"))
        assertEquals("app", values.getJSONObject(1).getString("value"))
        assertEquals("io.privonor.wave", json.getJSONObject("tags").getString("app.bundle_id"))
        assertEquals(SdkHolder.userIdRepository.userId, json.getJSONObject("user").getString("id"))
    }

    @Test
    fun silentExceptionIsPostedOncePerHash() {
        PrivonorWave.initialize(TestSupport.pointAt(server))
        val before = server.crashReports.size
        val e = IllegalArgumentException("silent")
        PrivonorWave.reportSilentException(e, mapOf("where" to "test"))
        // await returns the list, so index before is this test's first report.
        val report = server.await(server.crashReports, before + 1)[before]
        val json = body(report)
        assertEquals("ERROR", json.getString("level"))
        assertEquals("SILENT_UNCAUGHT_EXCEPTION", json.getJSONObject("message").getString("formatted"))
        assertEquals("test", json.getJSONObject("tags").getString("where"))
        // The same stack trace again, within the answer's Timeout (60 s): not sent.
        PrivonorWave.reportSilentException(e, mapOf("where" to "again"))
        // A bounded wait that ends with the count unchanged.
        assertEquals(before + 1, server.await(server.crashReports, before + 2, 1_500).size)
    }
}
