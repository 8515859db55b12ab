package io.privonor.wave

import android.util.Log
import io.privonor.wave.sdk.PrivonorWave
import io.privonor.wave.standin.AdServerStandIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingHttpTest {
    private val server = AdServerStandIn().start()
    private val compressing = MockWebServer().apply { start() }

    @After fun stop() {
        server.close()
        compressing.shutdown()
    }

    @Test
    fun sdkClientsAddHeadersAndUnpackAnswers() {
        val app = TestSupport.pointAt(server)
        // The publisher id goes into the manifest meta-data before initialize, and the assertion
        // on the config call shows it sent as x-privonor-publisher-id.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            .metaData.putString("io.privonor.wave.publisher.id", "pub-1")
        PrivonorWave.initialize(app)
        TestSupport.waitFor { server.configRequests.isNotEmpty() }
        val grpc = server.calls.first { it.path == AdServerStandIn.CONFIG }.headers
        assertEquals(listOf("test-sdk-hash", "pub-1"), listOf(grpc["x-privonor-sdk-hash"], grpc["x-privonor-publisher-id"]))

        // "hello" as Brotli and as gzip
        val br = byteArrayOf(0x0b, 0x02, 0x80.toByte(), 0x68, 0x65, 0x6c, 0x6c, 0x6f, 0x03)
        compressing.enqueue(MockResponse().setHeader("Content-Encoding", "br").setBody(Buffer().write(br)))
        compressing.enqueue(MockResponse().setHeader("Content-Encoding", "gzip")
            .setBody(Buffer().also { b -> GzipSink(b).buffer().use { it.writeUtf8("hello") } }))
        for (encoding in listOf("br", "gzip")) {
            // MockWebServer answers in queue order, so the loop must ask for br first and gzip
            // second to match the enqueued bodies.
            val answer = SdkHolder.httpClient.execute("POST", compressing.url("/").toString(), "{}", mapOf("Accept-Encoding" to encoding))
            assertEquals("hello", answer.body!!.string())
        }
        // takeRequest yields the first recorded request, the br one, showing that the publisher
        // header also rides on plain HTTP calls and not only on the config call.
        assertEquals("pub-1", compressing.takeRequest().getHeader("x-privonor-publisher-id"))
    }

    @Test
    fun loggerWritesInfoOnlyWhenLoggableAndErrorsAlways() {
        ShadowLog.setLoggable("PrivonorWave", Log.WARN)
        Logger.logInfo("hidden")
        Logger.logWarning("dropped")
        Logger.logError("failed", IllegalStateException("x"))
        ShadowLog.setLoggable("PrivonorWave", Log.INFO)
        Logger.logInfo("shown")
        val mine = setOf("hidden", "dropped", "failed", "shown")
        // The filter keeps only this test's four messages, so other output under the same tag
        // cannot break the comparison.
        assertEquals(
            listOf("${Log.ERROR} failed", "${Log.INFO} shown"),
            ShadowLog.getLogsForTag("PrivonorWave").filter { it.msg in mine }.map { "${it.type} ${it.msg}" }
        )
    }
}
