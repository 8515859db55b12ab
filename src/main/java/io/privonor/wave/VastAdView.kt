/*
 * Runs a VAST video ad through its screens: the main video, an end card built from the companion
 * ad (a static image or HTML in a web view), an install prompt, and a finished state.
 * onStateEntered prepares views as a state is entered, and onStateChanged shows them.
 * resolveNextState picks the following state from the adManager's ready and showing flags, and
 * onVideoEnded chains the two. As the player's event listener, it forwards clicks, start and
 * tracking events to the view model. State is shared through viewModel.stateHandler (viewState,
 * timestamp, elapsedMillis).
 */
package io.privonor.wave

import android.graphics.Color
import android.net.Uri
import android.view.View
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest

/**
 * VAST (= Video) logic
 */
internal class VastAdView(
    viewModel: ViewModelAdController,
    binding: MraidViewBinding,
    mraidEngine: MraidEngine,
    viewTimer: Scheduler
) : MraidUiView(viewModel, binding, mraidEngine, viewTimer), AdEventListener {

    override fun onClickThrough(url: String?) {
        // A null URL is passed on as an empty string. The lambda pauses the video.
        viewModel.handleClick(url ?: "") {
            binding.videoPlayer2.videoView.pause()
        }
    }

    override fun onVideoStarted() {
        // Does nothing when no ad is cached.
        viewModel.getCachedAd()?.let { viewModel.onVideoStarted(it.adResponse) }
    }

    override fun onStateEntered(nextState: ViewState) {
        when {
            // Entering FinishedState also runs prepareMainView, which sets viewState to
            // MainViewState(VAST) and resets the player listeners and elapsed time.
            nextState is MainViewState || nextState == FinishedState -> prepareMainView()
            nextState == EndCardState -> showCompanionView()
            nextState == InstallPromptState -> loadInstallPrompt()
        }
    }

    override fun showMainView() {
        Logger.logInfo("VastUIView#showMainView: showing main View (VAST)")
        // Only a main state loads the video; any other state is routed through onStateChanged
        // instead, and trackClick runs in both cases.
        if (viewModel.stateHandler.viewState is MainViewState) {
            val videoPlayer = binding.videoPlayer2
            videoPlayer.makeVisible()
            val vastModel = viewModel.getCachedAd()?.vastModel
            val timestamp = viewModel.stateHandler.timestamp.toInt()
            // The stored timestamp replaces the player start position only when it is positive.
            if (timestamp > 0) videoPlayer.startPosition = timestamp
            videoPlayer.makeVisible()
            videoPlayer.vastModel = vastModel
            videoPlayer.videoUrl = vastModel?.url
            videoPlayer.loadingView.makeVisible()
            videoPlayer.posterView.makeVisible()
            videoPlayer.bufferingText.makeVisible()
            videoPlayer.bufferingText.text = "Buffering..."
            // Uses the URL set just above, which is null when no VAST model is cached.
            videoPlayer.videoView.setVideoPath(videoPlayer.videoUrl)
            // Each showing re-sends the cached ad response and a VIDEO show event.
            viewModel.getCachedAd()?.adResponse?.let { viewModel.onAdResponse(it) }
            viewModel.trackEvent(
                ShowTracking(
                    location = TrackRequest.Extras.Click.Location.VIDEO
                )
            )
        } else {
            onStateChanged(viewModel.stateHandler.viewState)
        }
        viewModel.trackClick()
    }

    override fun prepareMainView() {
        Logger.logInfo("VastUIView#prepareMainView: loading vast players")
        super.prepareMainView()
        // set current state
        viewModel.viewState = MainViewState(CreativeFormat.VAST)

        // Close and skip start out disabled; in this class, close is enabled again only in the
        // FinishedState branch of onStateChanged.
        binding.close.isEnabled = false
        binding.skipVideo.isEnabled = false

        // set behaviour
        binding.skipVideo.setOnClickListener { onSkipClick(this, it) }
        binding.mute.makeVisible()

        binding.mute.setOnClickListener { onMuteClick(this, it) }
        // The image holder ignores clicks during the video; the static end-card branch turns
        // clicks back on.
        binding.adImageHolder.isClickable = false
        // AdStatusListener receives the mute results that onMuteClick posts through
        // resultCallback.
        binding.videoPlayer2.resultCallback = AdStatusListener(this)
        binding.videoPlayer2.eventListener = this
        // The elapsed time is reset when the video starts and again when the end card is shown, so
        // scheduleCloseUpdate counts from each screen's start.
        viewModel.stateHandler.elapsedMillis.set(0)
    }

    override fun attachTouchListeners() {
        super.attachTouchListeners()
        arrayOf(binding.videoPlayer2, binding.adImageHolder).forEach {
            it.setOnTouchListener(this)
        }
    }

    /**
     * Prepares the end card hidden while EndCardState is entered; onStateChanged later reveals it.
     * A non-empty static image path wins over HTML, and with neither, nothing is prepared.
     */
    fun showCompanionView() {
        val ad = viewModel.getCachedVideoAd() ?: return
        val imagePath = ad.staticResourceFilePath
        if (!imagePath.isNullOrEmpty()) {
            // INVISIBLE rather than GONE keeps the holder in the layout while the image loads.
            binding.adImageHolder.visibility = View.INVISIBLE
            binding.adImageHolder.setImageURI(Uri.parse(imagePath))

            val clickThrough = ad.clickThrough
            val clickTracking = ad.clickTracking
            // The click-through and tracking values are read once here, when the listener is set
            // up.
            binding.adImageHolder.setOnClickListener {
                onCompanionClick(
                    clickTracking = clickTracking,
                    vastView = this,
                    clickThrough = clickThrough,
                    view = it
                )
            }
            return
        }
        val html = ad.htmlResource
        if (!html.isNullOrEmpty()) {
            // Replaces any current web view with a new one that exposes ClickBridge to page
            // scripts as window.Privonor and starts receiving this view's touches once loading
            // completes.
            mraidEngine.loadWebView(
                destroyCurrentWebview = true,
                useTransparentBackground = false,
                callbacks = MraidWebViewClient(viewModel, viewModel, mraidEngine),
                additionalConfig = {
                    addJavascriptInterface(ClickBridge(viewModel), "Privonor")
                },
                onComplete = { mraidEngine.webView?.setOnTouchListener(this) }
            )
            mraidEngine.attachTo(binding.adContainer)
            // The ${"$"} expression puts a literal dollar sign into the raw string, giving the
            // %1$s placeholder; for example, html "<p>Hi</p>" becomes the whole body.
            val template = """<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Companion</title></head><body>%1${"$"}s</body></html>"""
            val data = String.format(template, html)
            mraidEngine.preloadData(data, viewModel.getCachedAd()?.adResponse)
            // Stays hidden until the EndCardState branch makes it visible and resumes it.
            mraidEngine.webView?.visibility = View.INVISIBLE
        }
    }

    override fun onVideoEnded() {
        val state = resolveNextState(viewModel.stateHandler.viewState)
        onStateChanged(state)
    }

    override fun onStateChanged(nextState: ViewState) {
        Logger.logInfo("VastUIView#showNextView: showing for $nextState")
        when {
            nextState is MainViewState -> {
                showMainView()
            }

            nextState is EndCardState -> {
                // The view state is set first, so the click location and the fallback below both
                // see EndCardState.
                viewModel.viewState = EndCardState
                val videoAd = viewModel.getCachedVideoAd()

                if (videoAd != null) {
                    viewModel.trackEvent(ShowTracking(location = TrackRequest.Extras.Click.Location.ENDCARD))
                    binding.mute.hide()
                    binding.progressBar.hide()
                    binding.skipVideo.hide()
                    binding.videoPlayer2.makeInvisible()
                    // Each tracking entry is sent as its own event with a one-item URL list.
                    for ((k, v) in videoAd.trackingEvents) {
                        viewModel.trackEvent(TrackingEvent(k, listOf(v)))
                    }

                    when {
                        // HTML is shown only when showCompanionView prepared it, that is when no
                        // static image file wins over it. If neither is present, nothing new is
                        // shown, but the close update is still scheduled.
                        videoAd.htmlResource.isNullOrEmpty().not() && videoAd.staticResourceFilePath.isNullOrEmpty() -> {
                            mraidEngine.webView?.makeVisible()
                            binding.mainLayout.setBackgroundColor(Color.WHITE)
                            binding.backgroundView.setBackgroundColor(Color.WHITE)
                            binding.adContainer.setBackgroundColor(Color.WHITE)
                            mraidEngine.webView?.onResume()
                        }

                        // Reached only when the HTML case above does not apply; it reveals the
                        // image holder and makes the companion click work.
                        videoAd.staticResource.isNullOrEmpty().not() -> {
                            binding.adImageHolder.makeVisible()
                            binding.adImageHolder.isClickable = true
                        }
                    }
                    viewModel.stateHandler.elapsedMillis.set(0)
                    scheduleCloseUpdate()
                } else {
                    // With no cached video ad, the end card is skipped: resolving from
                    // EndCardState yields InstallPromptState if the adManager is showing,
                    // otherwise FinishedState.
                    onStateChanged(resolveNextState(viewModel.stateHandler.viewState))
                }
            }

            nextState is InstallPromptState -> {
                showInstallPrompt()
            }

            nextState is FinishedState -> {
                // Close becomes usable only if the view state is still the main state and the
                // adManager is neither ready nor showing.
                if (viewModel.stateHandler.viewState is MainViewState
                    && !viewModel.adManager.isReady()
                    && !viewModel.adManager.isShowing
                ) {
                    binding.close.makeVisible()
                    binding.close.isEnabled = true
                }
                Logger.logInfo("VastUIView#showNextView: no State to go to ")
            }
        }
    }

    /**
     * Returns the next showed State,
     * after this the inheritor should decide how to handle the state if at all
     */
    override fun resolveNextState(state: ViewState): ViewState {
        // Example: from MainViewState with the adManager not ready and isShowing true, the
        // recursive call on EndCardState returns InstallPromptState, so the end card is skipped.
        return when (state) {
            is MainViewState -> {
                if (viewModel.adManager.isReady()) {
                    EndCardState
                } else {
                    resolveNextState(EndCardState)
                }
            }

            EndCardState -> {
                if (viewModel.adManager.isShowing) {
                    InstallPromptState
                } else {
                    FinishedState
                }
            }

            // Both terminal states resolve to FinishedState, so repeated calls settle there.
            InstallPromptState, FinishedState -> FinishedState
        }
    }

    override fun onEvent(track: TrackingEvent) {
        viewModel.trackEvent(
            when (track.event) {
                "SKIP", "CLOSE", "CLICKTRACKING" -> {
                    ClickTracking(
                        track.event,
                        viewModel.buildClickExtras(viewModel.toClickLocation(viewModel.stateHandler.viewState)),
                        track.urls
                    )
                }
                else -> track
            }
        )
    }

    private companion object {

        fun onCompanionClick(
            clickTracking: String?,
            vastView: VastAdView,
            clickThrough: String?,
            view: View
        ) {
            // CLICKTRACKING is always sent, with an empty URL list when there is no tracking URL;
            // the click-through opens only when it is non-empty.
            vastView.viewModel.trackEvent(
                ClickTracking(
                    eventName = "CLICKTRACKING",
                    locationOnScreen = vastView.viewModel.buildClickExtras(
                        vastView.viewModel.toClickLocation(vastView.viewModel.stateHandler.viewState)
                    ),
                    urls = clickTracking?.let { listOf(it) } ?: emptyList()
                )
            )
            if (!clickThrough.isNullOrEmpty()) {
                vastView.viewModel.handleClick(clickThrough)
            }
        }

        fun onSkipClick(vastView: VastAdView, view: View) {
            val videoPlayer = vastView.binding.videoPlayer2
            Logger.logInfo("VastVideoPlayer#onSkipClick: ")
            // The skip event is tracked before skip() runs.
            videoPlayer.trackEvent("SKIP")
            videoPlayer.skip()
        }

        fun onMuteClick(vastView: VastAdView, view: View) {
            val videoPlayer = vastView.binding.videoPlayer2
            Logger.logInfo("VastVideoPlayer#onMuteClick: ")

            // Toggle Mute for main view
            videoPlayer.trackEvent(
                if (videoPlayer.muted)
                    "UNMUTE"
                else
                    "MUTE"
            )
            videoPlayer.muted = videoPlayer.muted.not()
            if (videoPlayer.muted) {
                videoPlayer.mediaPlayer?.setVolume(0f, 0f)
                // The result carries false when muted and true when sound is back on.
                videoPlayer.resultCallback?.onResult(AdResult.Success(false))
            } else {
                videoPlayer.mediaPlayer?.setVolume(1f, 1f)
                videoPlayer.resultCallback?.onResult(AdResult.Success(true))
            }
        }
    }
}
