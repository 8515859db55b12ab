/*
 * A FrameLayout that stacks a VideoView under poster, loading and buffering views and plays the
 * media of vastModel. Its public fields double as state for VastVideoQuartileTimer and
 * VastVideoProgressTask: both run on one Timer started at prepare, the quartile task reading the
 * video and advancing quartileIndex, startTracked and impressionTracked, the progress task posting
 * to this view's handler. Tracking events go out through eventListener.onEvent, progress and
 * failures through resultCallback.
 */
package io.privonor.wave.ui.vast.ui

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import io.privonor.wave.AdEventListener
import io.privonor.wave.AdResult
import io.privonor.wave.AudioContextWrapper
import io.privonor.wave.Logger
import io.privonor.wave.MediaModel
import io.privonor.wave.ResultCallback
import io.privonor.wave.TrackingEvent
import io.privonor.wave.VastVideoProgressTask
import io.privonor.wave.VastVideoQuartileTimer
import io.privonor.wave.hide
import java.util.Timer
import java.util.TimerTask

/**
 * Plays the VAST media file. Once prepared it starts playing and runs the quartile and progress
 * tasks; completion, skip and failure end the video through the event listener's onVideoEnded.
 */
internal class VastVideoPlayer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Built on AudioContextWrapper, so the player takes the audio service from the application.
     */
    val videoView = VideoView(AudioContextWrapper(context))
    val posterView = ImageView(context)
    val loadingView = ProgressBar(context)
    val bufferingText = TextView(context)

    var vastModel: MediaModel? = null
    var videoUrl: String? = null

    /**
     * The position in ms the video starts from; 0 starts at the beginning.
     */
    var startPosition: Int = 0
    var muted: Boolean = false
    var mediaPlayer: MediaPlayer? = null
    var resultCallback: ResultCallback? = null
    var eventListener: AdEventListener? = null

    var currentPosition: Int = 0
    var quartileIndex: Int = 0
    var startTracked: Boolean = false
    var impressionTracked: Boolean = false

    /**
     * One Timer runs both tasks, so cancelling it stops both; quartileTask is kept apart so the
     * quartile task alone can be cancelled.
     */
    private var timer: Timer? = null
    private var quartileTask: TimerTask? = null

    init {
        setBackgroundColor(Color.BLACK)
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(posterView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(loadingView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        bufferingText.setTextColor(Color.WHITE)
        addView(bufferingText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))
        posterView.hide()
        loadingView.hide()
        bufferingText.hide()

        videoView.setOnPreparedListener { player ->
            mediaPlayer = player
            // muted is read only when the video is prepared.
            if (muted) player.setVolume(0f, 0f)
            posterView.hide()
            loadingView.hide()
            bufferingText.hide()
            if (startPosition > 0) videoView.seekTo(startPosition)
            videoView.start()
            // The first tick runs at once, so with quartileIndex at 0, START and the impression go
            // out just after playback begins.
            startTasks()
        }
        videoView.setOnCompletionListener {
            stopTasks()
            // Only completion sends COMPLETE; skip and error do not.
            trackEvent("COMPLETE")
            eventListener?.onVideoEnded()
        }
        videoView.setOnErrorListener { _, what, extra ->
            Logger.logError("VastVideoPlayer#onError: what $what extra $extra")
            stopTasks()
            resultCallback?.onResult(AdResult.Failure(Exception("Unable to play video: what $what extra $extra")))
            eventListener?.onVideoEnded()
            // Returning true marks the error handled, so VideoView shows no error dialog and does
            // not call the completion listener.
            true
        }
        setOnClickListener {
            val videoClicks = vastModel?.videoClicks
            // CLICKTRACKING goes out on every tap, with no URLs when there is no model; the
            // click-through only when its URL is non-empty.
            trackEvent(TrackingEvent("CLICKTRACKING", videoClicks?.clickTrackings ?: emptyList()))
            videoClicks?.clickThrough?.takeIf { it.isNotEmpty() }?.let { eventListener?.onClickThrough(it) }
        }
    }

    /**
     * Sends the event with the VAST tracking URLs of the same name, the case ignored
     * (FIRSTQUARTILE matches firstQuartile).
     */
    fun trackEvent(name: String) {
        // No model or no matching key gives an empty list; the event is still passed to the
        // listener.
        val urls = vastModel?.trackingEvents
            ?.filterKeys { it.equals(name, ignoreCase = true) }
            ?.values?.toList()
            ?: emptyList()
        trackEvent(TrackingEvent(name, urls))
    }

    fun trackEvent(event: TrackingEvent) {
        eventListener?.onEvent(event)
    }

    /**
     * The last quartile is reached: no more quartile steps.
     */
    fun stopQuartileTracking() {
        quartileTask?.cancel()
        quartileTask = null
    }

    fun skip() {
        videoView.stopPlayback()
        stopTasks()
        eventListener?.onVideoEnded()
    }

    private fun startTasks() {
        // Clearing first keeps a second prepare from leaving two timers running. quartileIndex and
        // the tracked flags are not reset here, so a passed START or impression is not sent again.
        stopTasks()
        val quartile = VastVideoQuartileTimer(this)
        quartileTask = quartile
        timer = Timer().apply {
            scheduleAtFixedRate(quartile, 0, TICK_MS)
            scheduleAtFixedRate(VastVideoProgressTask(this@VastVideoPlayer), 0, TICK_MS)
        }
    }

    private fun stopTasks() {
        timer?.cancel()
        timer = null
        quartileTask = null
    }

    override fun onDetachedFromWindow() {
        // Stops the timer thread once the view leaves the window.
        stopTasks()
        super.onDetachedFromWindow()
    }

    private companion object {
        /**
         * With 250 ms ticks, a 30 000 ms video gets about 120 ticks, and a passed quartile is
         * noticed within about one tick.
         */
        const val TICK_MS = 250L
    }
}
