/*
 * Runs an MRAID ad through its view states: main view, install prompt, then FinishedState.
 * prepareMainView sets the web view client, attaches the engine to the ad container and hooks up
 * touch listeners. showMainView then preloads the ad markup, or resumes an engine that is already
 * loading. onStateEntered loads the prompt page hidden and onStateChanged reveals it, swapping the
 * video for a still frame; any other state closes the ad. Touch points go into the view model's
 * state handler, and screen and view rectangles go into the click settings and the MRAID page.
 */
package io.privonor.wave

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.ui.vast.widget.CountDownView
import java.io.File

internal open class MraidUiView(
    val viewModel: ViewModelAdController,
    val binding: MraidViewBinding,
    val mraidEngine: MraidEngine,
    val viewTimer: Scheduler
) : MraidViewCallbacks, View.OnTouchListener {

    /**
     * The main view leads to InstallPromptState, where the install prompt is shown; every later
     * state leads to FinishedState, which stays final.
     */
    override fun resolveNextState(state: ViewState): ViewState = when (state) {
        is MainViewState -> InstallPromptState
        EndCardState, InstallPromptState, FinishedState -> FinishedState
    }

    /**
     * Only the install prompt needs work on entry; its page loads here but stays invisible until
     * showInstallPrompt reveals it.
     */
    override fun onStateEntered(nextState: ViewState) {
        if (nextState is InstallPromptState) {
            loadInstallPrompt()
        }
    }

    override fun showMainView() {
        Logger.logDebug("MraidUIView#showMainView: showing main view (MRAID)")

        // The !! requires an ad to be cached before this runs, otherwise it throws
        // NullPointerException.
        val ad = viewModel.getCachedAd()!!.adResponse

        mraidEngine.run {
            // An idle engine starts loading the bid's adm markup; a busy engine is handled below,
            // and if neither condition holds nothing happens.
            if (!isBusy()) {
                preloadData(ad.bid_response.adm, ad)
            } else if (!errorFlag.get() && loadingFlag.get()) {

                // Setting errorFlag keeps this branch from running again until the flag is
                // cleared; for MRAID creatives onPageCommitVisible is then called directly with a
                // null URL.
                errorFlag.set(true)
                resume()

                val state = viewModel.stateHandler.creativeFormat

                if (state == CreativeFormat.MRAID) {
                    // client is nullable, so the call is skipped when no client is set;
                    // prepareMainView is where one gets set.
                    client?.onPageCommitVisible(
                        webView,
                        null
                    )
                }
            }
        }
    }

    override fun prepareMainView() {
        Logger.logDebug("MraidUIView#prepareMainView: loading MRaid View")
        viewModel.viewState = MainViewState(CreativeFormat.MRAID)

        mraidEngine.setClient(
            MraidWebViewClient(
                viewModel,
                SdkHolder.sentryReporter,
                mraidEngine
            )
        )

        // Runs before attachTouchListeners, which sets a listener on mraidEngine.webView only if
        // that is non-null at that moment.
        mraidEngine.attachTo(binding.adContainer)

        attachTouchListeners()
    }

    override fun attachTouchListeners() {
        listOf(
            binding.countdownClose,
            binding.skipVideo,
            binding.close,
            binding.installPrompt
        ).forEach { it.setOnTouchListener(this) }

        // post defers the read until the view's queued work has run, so screenLocation reflects
        // the laid-out button; this seeds startTouch before any tap.
        binding.countdownClose.post {
            viewModel.stateHandler.startTouch.set(binding.countdownClose.screenLocation)
        }

        mraidEngine.webView?.setOnTouchListener(this)
    }

    open fun scheduleCloseUpdate() {
        // Only installs the callback and does not start viewTimer; each firing switches to the
        // main thread before calling startAfter.
        viewTimer.setCallback {
            SdkHolder.taskExecutors.submitToMainThread {
                // The timer restarts from the current elapsedMillis, which showInstallPrompt resets to
                // 0.
                viewTimer.startAfter((viewModel.stateHandler.elapsedMillis.get()))
            }
        }
    }

    fun loadInstallPrompt() {
        binding.installPrompt.run {
            // Hidden while its page loads; showInstallPrompt makes it visible.
            makeInvisible()

            settings.run {
                javaScriptEnabled = true
                isClickable = false
                allowFileAccess = true
            }

            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(Color.TRANSPARENT)

            webViewClient = WebViewClient()
            webChromeClient = WebChromeClient()

            // Exposes ClickBridge to the page's scripts under the global name Privonor.
            addJavascriptInterface(
                ClickBridge(viewModel),
                "Privonor"
            )

            val path =
                "file:///${viewModel.adManager.stateRef().get().path}${viewModel.getCachedAd()!!.adResponse.bid_response.ext?.privonor_ext?.install_prompt?.params.orEmpty()}"

            loadUrl(path)
        }
    }

    fun showInstallPrompt() {
        // If the ad is no longer showing, the prompt is skipped and the ad closes.
        if (!viewModel.adManager.isShowing) {
            viewModel.close()
            return
        }

        viewModel.viewState = InstallPromptState

        binding.installPrompt.makeVisible()
        binding.close.makeInvisible()
        binding.skipVideo.makeInvisible()

        viewModel.stateHandler.elapsedMillis.set(0L)

        var resultBitmap: Bitmap? = null
        var metaRetriever: MediaMetadataRetriever? = null

        // Tracked as a show of the install prompt, whether or not a video frame is found below.
        viewModel.trackEvent(ShowTracking(TrackRequest.Extras.Click.Location.INSTALL_PROMPT))

        // The frame grab runs only for VAST ads with a video URL. A negative timestamp counts as
        // 0, and a timestamp of 12500 gives a timeUs of 12,500,000.
        viewModel.getCachedAd()?.vastModel?.let { _ ->
            binding.videoPlayer2.videoUrl?.let { url ->
                val position = viewModel.stateHandler.timestamp.toInt()
                    .takeIf { it >= 0 }

                // Frame time in microseconds
                val timeUs = ((position ?: 0) * 1000).toLong()

                try {
                    // videoUrl is treated as a local path; if no file exists there, no frame is
                    // taken and resultBitmap stays null.
                    metaRetriever = MediaMetadataRetriever()

                    val localFile = File(url)

                    if (localFile.exists()) {
                        metaRetriever?.setDataSource(localFile.absolutePath)
                        // OPTION_CLOSEST_SYNC picks the nearest sync frame, so the still can sit
                        // slightly off the exact position.
                        resultBitmap = metaRetriever!!.getFrameAtTime(
                            timeUs,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                        )
                    }
                } catch (exception: Exception) {
                    Logger.logThrowable(exception)
                } finally {
                    // release runs even when setDataSource or getFrameAtTime throws; such errors
                    // are only logged and leave resultBitmap null.
                    metaRetriever?.release()
                }
            }
        }

        // Only with a frame are the web view and player hidden behind the still and the close
        // update scheduled; without one the prompt shows over the existing views.
        resultBitmap?.let { bitmap ->
            binding.videoFrame.run {
                setImageBitmap(bitmap)
                makeVisible()
            }

            mraidEngine.webView?.hide()

            binding.videoPlayer2.hide()

            scheduleCloseUpdate()
        }
    }

    override fun onTouch(v: View, event: MotionEvent?): Boolean {
        event?.let {
            if (it.actionMasked == MotionEvent.ACTION_UP) {
                // A CountDownView also refreshes startTouch; every view records the raw screen
                // position where the finger lifted as endTouch.
                if (v is CountDownView) viewModel.stateHandler.startTouch.set(v.screenLocation)
                viewModel.stateHandler.endTouch.set(it.rawX, it.rawY)
            }
        }

        // Returning false leaves the event unconsumed, so each view's own touch and click handling
        // still runs.
        return false
    }

    override fun reportViewMetrics() {
        val displayMetrics = viewModel.app.resources.displayMetrics

        // The screen rectangle always starts at 0,0 and spans the full display in pixels.
        viewModel.getClickSettings().updateRect(
            "screen",
            0,
            0,
            displayMetrics.widthPixels,
            displayMetrics.heightPixels
        )

        // Without a web view only the screen rectangle is reported. Otherwise action records the
        // root layout's bounds, and stores the web view's current bounds as both default_view and
        // current_view.
        mraidEngine.webView?.let { view ->

            val action = { _: View, _: DisplayMetrics ->
                val window = IntArray(2)

                binding.rootLayout.getLocationOnScreen(window)
                viewModel.getClickSettings().updateRect(
                    "root_view",
                    window[0],
                    window[1],
                    binding.rootLayout.width,
                    binding.rootLayout.height
                )

                val mraid = IntArray(2)

                view.getLocationOnScreen(mraid)

                viewModel.getClickSettings().updateRect(
                    "default_view",
                    mraid[0],
                    mraid[1],
                    view.width,
                    view.height
                )

                viewModel.getClickSettings().updateRect(
                    "current_view",
                    mraid[0],
                    mraid[1],
                    view.width,
                    view.height
                )

                mraidEngine.run {
                    // Both scripts read the click settings just updated, so they must run after
                    // every updateRect call above.
                    executeJavascript(mraidScripts.screenSizeScript(viewModel.getClickSettings()))
                    executeJavascript(mraidScripts.sizeChangeScript(viewModel.getClickSettings()))
                }
            }

            var width = view.width
            var height = view.height
            val metrics = DisplayMetrics()

            // A view counts as laid out once either dimension is positive; otherwise the report
            // waits for a pre-draw pass.
            if (width > 0 || height > 0) {
                metrics.run {
                    widthPixels = width
                    heightPixels = height
                }

                action(view, metrics)
            } else {
                // Wait until the web view has been laid out before reporting its size
                view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        width = view.width
                        height = view.height

                        if (width > 0 || height > 0) {
                            // The listener removes itself after the first sized pass, so the
                            // report runs only once; every pass returns true, so drawing is never
                            // cancelled.
                            view.viewTreeObserver.removeOnPreDrawListener(this)
                            metrics.widthPixels = width
                            metrics.heightPixels = height
                            action(view, metrics)
                        }

                        return true
                    }
                })
            }
        }
    }

    /**
     * Any state other than the install prompt closes the ad.
     */
    override fun onStateChanged(nextState: ViewState) {
        if (nextState is InstallPromptState) {
            showInstallPrompt()
        } else {
            viewModel.close()
        }
    }
}
