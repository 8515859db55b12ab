package io.privonor.wave.sdk

import android.app.Activity
import android.media.MediaPlayer
import android.view.View
import android.widget.Button
import io.privonor.wave.R
import io.privonor.wave.TestSupport
import io.privonor.wave.VastPlayer2QuartileTimer
import io.privonor.wave.standin.AdServerStandIn
import io.privonor.wave.ui.adview.WaveAdViewActivity
import io.privonor.wave.ui.vast.ui.VastPlayer2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RewardedAdTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    @Test
    fun loadAndShowRewardedVast() {
        ShadowLog.stream = System.out
        val app = TestSupport.pointAt(server)
        PrivonorWave.initialize(app, cmpDisabled = true)
        val events = AdEvents()
        PrivonorWave.loadRewardedAd("rewarded_vast", events)
        TestSupport.waitFor { events.lines.isNotEmpty() }
        assertEquals(listOf("loaded rewarded_vast"), events.lines)
        assertTrue(PrivonorWave.isRewardedAdAvailable("rewarded_vast"))
        println("calls " + server.httpRequests)

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PrivonorWave.showRewardedAd(host, "rewarded_vast", events)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("VAST", intent.getStringExtra("adViewType"))
        val screen = Robolectric.buildActivity(WaveAdViewActivity::class.java, intent).setup()
        val player = screen.get().findViewById<VastPlayer2>(R.id.videoPlayer2)!!
        val video = shadowOf(player.videoView)
        TestSupport.waitFor { video.videoPath != null }
        println("path " + video.videoPath)
        assertTrue(File(video.videoPath).length() > 0)
        video.onPreparedListener.onPrepared(MediaPlayer())
        video.setDuration(15_000)
        TestSupport.waitFor { "shown" in events.lines }
        server.await(server.trackRequests, 3)
        video.onCompletionListener.onCompletion(null)
        TestSupport.waitFor(1000) { false }
        println("calls " + server.calls)
        val close = screen.get().findViewById<Button>(R.id.close)!!
        println("close " + close.visibility + " " + screen.get().findViewById<View>(R.id.adImageHolder)!!.visibility)
        close.performClick()
        println("close " + close.visibility + " " + screen.get().findViewById<View>(R.id.installPrompt)!!.visibility)
        close.performClick()
        TestSupport.waitFor { screen.get().isFinishing }
        screen.pause().stop().destroy()
        TestSupport.waitFor { "closed" in events.lines }
        println(events.lines)
        assertFalse(PrivonorWave.isRewardedAdAvailable("rewarded_vast"))
    }
}
