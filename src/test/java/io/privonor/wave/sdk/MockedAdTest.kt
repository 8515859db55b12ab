/*
 * Loads a mocked MRAID ad and a mocked VAST ad through the SDK's mock entry points and checks that
 * each opens its screen. HostApp replaces the app's Resources so that opening the raw resource
 * VAST_RAW returns the current text of vast, while every other id falls through to the real
 * resources. The test fills vast with XML that points at the server's media URL before
 * loadMockedVast reads it, then follows the VAST show until the player is given that file.
 */
package io.privonor.wave.sdk

import android.app.Activity
import android.app.Application
import android.content.res.Resources
import io.privonor.wave.R
import io.privonor.wave.SdkHolder
import io.privonor.wave.TestSupport
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.standin.AdServerStandIn
import io.privonor.wave.ui.adview.WaveAdViewActivity
import io.privonor.wave.ui.vast.ui.VastVideoPlayer
import java.io.InputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = MockedAdTest.HostApp::class)
class MockedAdTest {

    /** The host app: its raw resource [VAST_RAW] is a VAST file (the SDK's own raw/mraid serves as MRAID markup). */
    class HostApp : Application() {
        /**
         * Built from super.getResources() because getResources is overridden to return this
         * object, so reading it through this would recurse; the Resources constructor is
         * deprecated, hence the suppression.
         */
        private val raw by lazy {
            val base = super.getResources()
            @Suppress("DEPRECATION")
            object : Resources(base.assets, base.displayMetrics, base.configuration) {
                override fun openRawResource(id: Int): InputStream =
                    if (id == VAST_RAW) vast.byteInputStream() else super.openRawResource(id)
            }
        }
        override fun getResources(): Resources = raw
    }

    companion object {
        /**
         * Only compared in openRawResource; vast is read on each open, so it must be set before
         * the mocked VAST load.
         */
        const val VAST_RAW = 0x7f0fffff
        var vast = ""
    }

    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    @Test
    fun mockedAdsLoadThroughTheAdapterAndShow() {
        val app = TestSupport.pointAt(server)
        PrivonorWave.initialize(app, cmpDisabled = true)
        // Set at run time because the media URL includes the server's httpUrl, known only after
        // the server started.
        vast = """<VAST version="3.0"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>
            <MediaFile type="video/mp4" width="720" height="1280">${server.httpUrl}media/mock.mp4</MediaFile>
            </MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"""
        val events = AdEvents()
        // Both loads run at once and their callbacks may arrive in either order, hence the wait
        // for two lines and the set comparison.
        PrivonorWave.loadMockedMraid(app, "mock_mraid", "mraid", events)
        PrivonorWave.loadMockedVast("mock_vast", VAST_RAW, PlacementType.VIDEO_REWARDED, events)
        TestSupport.waitFor { events.lines.size == 2 }
        assertEquals(setOf("loaded mock_mraid", "loaded mock_vast"), events.lines.toSet())
        // markup without mraid.js gets the bridge's script tag
        TestSupport.waitFor { shadowOf(SdkHolder.mraidEngine.webView).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(SdkHolder.mraidEngine.webView).lastLoadDataWithBaseURL.data.contains("<script id=\"privonor-mraid-js\""))

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The show only records the intent, whose adViewType must be MRAID; that screen is not
        // built.
        PrivonorWave.showInterstitialAd(host, "mock_mraid", events)
        assertEquals("MRAID", shadowOf(app).nextStartedActivity.getStringExtra("adViewType"))
        PrivonorWave.showRewardedAd(host, "mock_vast", events)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("VAST", intent.getStringExtra("adViewType"))
        // The VAST screen is built from its intent; videoPlayer2's VideoView gets a path once the
        // media is ready, and that path must end with the mock.mp4 name from the XML.
        val screen = Robolectric.buildActivity(WaveAdViewActivity::class.java, intent).setup().get()
        val video = shadowOf(screen.findViewById<VastVideoPlayer>(R.id.videoPlayer2)!!.videoView)
        TestSupport.waitFor { video.videoPath != null }
        assertTrue(video.videoPath.endsWith("/mock.mp4"))
    }
}
