/*
 * Drives VastVideoQuartileTimer by hand on a VastVideoPlayer inside a Robolectric activity. Each
 * tick seeks the shadowed 20 s video and calls run once, while the listener and the result
 * callback record what happens. The test checks that the first tick fires the start, impression
 * and start-event calls. Each later tick advances at most one quartile, carrying its configured
 * urls. VastVideoProgressTask posts a progress result only once the video plays.
 */
package io.privonor.wave

import android.app.Activity
import android.os.Looper
import io.privonor.wave.ui.vast.ui.VastVideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VastVideoQuartileTimerTest {

    @Test
    fun quartilesStepOnceEachWithTheirUrlsAndProgressFollowsThePlayer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val player = VastVideoPlayer(activity, null).also { activity.setContentView(it) }
        player.vastModel = MediaModel(
            urls = listOf("http://t.example/imp"),
            trackingEvents = mapOf("firstQuartile" to "http://t.example/q1", "midpoint" to "http://t.example/mid"),
        )
        val seen = mutableListOf<String>()
        val results = mutableListOf<AdResult>()
        player.eventListener = object : AdEventListener {
            // Each event is logged as its name followed by its url list, so an event with no
            // configured url shows up as [].
            override fun onEvent(track: TrackingEvent) { seen += track.event + track.urls }
            override fun onVideoStarted() { seen += "video started" }
            override fun onVideoEnded() { seen += "video ended" }
            override fun onClickThrough(url: String?) { seen += "click $url" }
        }
        player.resultCallback = ResultCallback { results += it }
        shadowOf(player.videoView).setDuration(20_000)
        val timer = VastVideoQuartileTimer(player)
        fun tickAt(ms: Int) { player.videoView.seekTo(ms); timer.run() }

        tickAt(0)
        tickAt(4_999)
        // 12 s is already past 50%, yet this tick emits only the first quartile; the repeated tick
        // at the same time then emits the midpoint.
        tickAt(12_000)  // past the midpoint: one quartile per tick
        tickAt(12_000)
        tickAt(15_000)
        // The 20 s tick emits the third quartile, and no further event reaches the listener.
        tickAt(20_000)
        assertEquals(
            listOf("video started", "IMPRESSION[http://t.example/imp]", "START[]", "FIRSTQUARTILE[http://t.example/q1]",
                "MIDPOINT[http://t.example/mid]", "THIRDQUARTILE[]"),
            seen
        )
        // During the quartile ticks the result callback receives a single Empty.
        assertEquals(listOf(AdResult.Empty), results)

        fun progressTick() { VastVideoProgressTask(player).run(); shadowOf(Looper.getMainLooper()).idle() }
        progressTick()   // not playing: no progress
        player.videoView.start()
        progressTick()
        // Exactly one result follows Empty, because the tick taken before start produced none.
        val progress = results.drop(1).single() as AdResult.Progress
        assertEquals(20_000 to 20_000, progress.current to progress.duration)
    }
}
