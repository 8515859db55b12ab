/*
 * Takes a rewarded VAST ad through load, a full watch with end card and install prompt, an early
 * exit with the back button, and a show without a listener, all against one server per test.
 * Playback is driven by hand: the test sets the video duration, fires the prepared and completion
 * listeners the player registered, and clicks close twice. tracked waits until the server has seen
 * every named tracking event at least once, in any order.
 */
package io.privonor.wave.sdk

import android.app.Activity
import android.media.MediaPlayer
import android.view.View
import android.webkit.WebView
import io.privonor.wave.MetadataRepository
import io.privonor.wave.R
import io.privonor.wave.TestSupport
import io.privonor.wave.standin.AdServerStandIn
import io.privonor.wave.ui.adview.WaveAdViewActivity
import io.privonor.wave.ui.vast.ui.VastVideoPlayer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RewardedAdTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    private fun tracked(vararg names: String) = TestSupport.waitFor {
        server.trackRequests.mapNotNull { it.event?.name }.containsAll(names.toList())
    }

    @Test
    fun loadAndShowRewardedVast() {
        val app = TestSupport.pointAt(server)
        PrivonorWave.initialize(app, cmpDisabled = true)
        val events = AdEvents()
        server.companionHtml = "<p>end card</p>"   // beside the image, which the end card shows
        PrivonorWave.loadRewardedAd("rewarded_vast", events)
        TestSupport.waitFor { events.lines.isNotEmpty() }
        assertTrue(PrivonorWave.isRewardedAdAvailable("rewarded_vast"))
        // the portrait file for the portrait screen, the end card and the install prompt fetched at load
        assertTrue(server.httpRequests.map { it.path }.contains("GET /media/rewarded_vast-portrait.mp4"))
        TestSupport.waitFor { MetadataRepository.companions.isNotEmpty() && MetadataRepository.templateCache.isNotEmpty() }
        val impressions = mutableListOf<String>()
        PrivonorWave.addAdImpressionDataListener { impressions += it.placementId }

        PrivonorWave.showRewardedAd(Robolectric.buildActivity(Activity::class.java).setup().get(), "rewarded_vast", events)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("VAST", intent.getStringExtra("adViewType"))
        val screen = Robolectric.buildActivity(WaveAdViewActivity::class.java, intent).setup()
        fun view(id: Int) = screen.get().findViewById<View>(id)!!
        val video = shadowOf((view(R.id.videoPlayer2) as VastVideoPlayer).videoView)
        TestSupport.waitFor { video.videoPath != null }
        // A non-empty file at the player's path shows the media was saved to disk before playing.
        assertTrue(File(video.videoPath).length() > 0)

        // Robolectric's VideoView does not play, so the duration and the prepared callback are
        // supplied here to start the playback events.
        video.setDuration(15_000)
        video.onPreparedListener.onPrepared(MediaPlayer())
        tracked("IMPRESSION", "START")
        // Billing must have reached the server before completion is simulated.
        server.await(server.billingRequests)
        video.onCompletionListener.onCompletion(null)
        tracked("COMPLETE")
        assertEquals(View.VISIBLE, view(R.id.adImageHolder).visibility)   // the end card

        // The first click on close brings up the install prompt; the second finishes the screen.
        view(R.id.close).performClick()
        assertEquals(View.VISIBLE, view(R.id.installPrompt).visibility)
        view(R.id.close).performClick()
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        // The reward line comes after "closed", and impression data is reported once, for this
        // placement.
        assertEquals(listOf("loaded rewarded_vast", "shown", "closed", "rewarded 10.0"), events.lines)
        assertEquals(listOf("rewarded_vast"), impressions)
        assertFalse(PrivonorWave.isRewardedAdAvailable("rewarded_vast"))

        // left early: back pressed while the video plays, before the close button shows; an install prompt without params
        server.installPromptParams = false
        // events keeps its four lines from the first show, so this load makes five and the show's
        // "shown" makes six.
        PrivonorWave.loadRewardedAd("rewarded_vast", events)
        TestSupport.waitFor { events.lines.size == 5 }
        PrivonorWave.showRewardedAd(Robolectric.buildActivity(Activity::class.java).setup().get(), "rewarded_vast", events)
        val again = Robolectric.buildActivity(WaveAdViewActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val early = shadowOf(again.get().requireViewById<VastVideoPlayer>(R.id.videoPlayer2).videoView)
        TestSupport.waitFor { early.videoPath != null }
        assertTrue(shadowOf(again.get().requireViewById<WebView>(R.id.installPrompt)).lastLoadedUrl.endsWith("install-prompt.html"))
        early.setDuration(15_000)
        early.onPreparedListener.onPrepared(MediaPlayer())
        TestSupport.waitFor { events.lines.size == 6 }
        // Back before the close button appears still finishes the screen; the new lines carry no
        // reward, and the server keeps its single REWARD_DELIVERED from the watched show.
        again.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(again.get().isFinishing)
        again.pause().stop().destroy()
        assertEquals(listOf("loaded rewarded_vast", "shown", "closed"), events.lines.drop(4))
        assertEquals(1, server.trackRequests.count { it.event?.name == "REWARD_DELIVERED" })

        // shown with no listener
        PrivonorWave.loadRewardedAd("rewarded_vast", events)
        // Seven lines so far; this load adds the eighth.
        TestSupport.waitFor { events.lines.size == 8 }
        // The overload without a listener must still start the VAST screen; ?. turns a missing
        // intent into a failed comparison rather than an exception.
        PrivonorWave.showRewardedAd(Robolectric.buildActivity(Activity::class.java).setup().get(), "rewarded_vast")
        assertEquals("VAST", shadowOf(app).nextStartedActivity?.getStringExtra("adViewType"))
    }
}
