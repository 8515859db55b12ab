/*
 * Holds the state of one video interstitial playback screen: the current view state, touch start
 * and end points, density-scaled display rects, the loaded ad response and a pending URL. Bridge
 * scripts are built from MraidScripts or formatted inline, then pushed into a private LiveData
 * whose read-only view observers consume. Bridge command results come back through onResult and go
 * to runScript. When the model is cleared, a background task records the ad as shown through the
 * metadata repository, and an atomic flag keeps that to a single time.
 */
package io.privonor.wave

import android.app.Application
import android.graphics.PointF
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.util.concurrent.atomic.AtomicBoolean

internal open class AdPlaybackViewModel(
    app: Application,
    private val metadataRepository: MetadataRepository,
    private val bridge: MraidScripts
) : AndroidViewModel(app),
    StringResultCallback {
    private val application = app

    @JvmField
    var state: ViewState = FinishedState

    val startPoint: PointF by lazy { PointF() }

    val endPoint: PointF by lazy { PointF() }

    val displayParams: AdViewRects by lazy {
        // Created on first access so the density is read from the application's resources only
        // when the rects are needed.
        AdViewRects(density = application.resources.displayMetrics.density)
    }

    /**
     * Flips to true on the first reportOnce call and never resets, so recordShown runs at most
     * once per view model.
     */
    private val reported = AtomicBoolean(false)
    /**
     * Mutable source kept private so only this class emits scripts; callers see it through
     * bridgeCommandsLive.
     */
    private val bridgeCommands = EventLiveData<String?>()

    @JvmField
    val bridgeCommandsLive: LiveData<String?> = bridgeCommands

    init {
        val type = PlacementType.VIDEO_INTERSTITIAL
    }

    fun setState(state: ViewState) {
        this.state = state
    }

    /**
     * True only when a response exists and its privonor extension carries an install prompt.
     */
    fun hasInstallPrompt(): Boolean =
        hasAdResponse() && adResponse?.bid_response?.ext?.privonor_ext?.install_prompt != null

    fun hasAdResponse(): Boolean = adResponse != null

    fun isRewarded(): Boolean = adResponse?.let { isPrivonorBid(it) } ?: false

    @JvmField
    var adResponse: RequestAdResponse? = null

    @JvmField
    var pendingUrl: String? = null

    /**
     * Emits the screen-size script first and then the size-change script, so observers receive
     * them in that order.
     */
    fun pushBridgeState() {
        val screenSizeScript = bridge.screenSizeScript(displayParams)
        bridgeCommands.setValue(screenSizeScript)
        val sizeChangeScript = bridge.sizeChangeScript(displayParams)
        bridgeCommands.setValue(sizeChangeScript)
    }

    open fun scheduleReport() {
        // Runs the report on the Default thread mode instead of the caller's thread.
        TaskExecutors.getInstance().executeOn(
            ThreadMode.Default
        ) { reportOnce(this) }
    }

    override fun onCleared() {
        scheduleReport()
    }

    val clickLocation: TrackRequest.Extras.Click.Location
        get() {
            // The when has no else, so it must cover every ViewState subtype; FinishedState
            // reports a VIDEO click, the same as MainViewState.
            return when (state) {
                is EndCardState -> TrackRequest.Extras.Click.Location.ENDCARD
                is InstallPromptState -> TrackRequest.Extras.Click.Location.INSTALL_PROMPT
                is MainViewState -> TrackRequest.Extras.Click.Location.VIDEO
                is FinishedState -> TrackRequest.Extras.Click.Location.VIDEO
            }
        }

    private fun reportOnce(viewModel: AdPlaybackViewModel) {
        // Only the first caller wins compareAndSet; the flag is used up even when adResponse is
        // null, so a response set later is never recorded.
        if (!reported.compareAndSet(false, true)) return

        viewModel.adResponse?.let { response ->
            metadataRepository.recordShown(
                response.placement.id,
                response.placement.type,
                response.request_id
            )
        }
    }

    /**
     * For example, true emits "privonorBridge.setIsViewable(true)".
     */
    fun setViewable(isVisible: Boolean) {
        bridgeCommands.setValue("privonorBridge.setIsViewable($isVisible)")
    }

    fun handleMethod(method: MraidCommand, uri: Uri) {
        // Only CLOSE and CLICKTRACKING get a name; every other command passes an empty string on
        // to dispatchMethod.
        val url = when (method) {
            MraidCommand.CLOSE -> "CLOSE"
            MraidCommand.CLICKTRACKING -> "CLICKTRACKING"
            else -> ""
        }
        dispatchMethod(method, uri, url)
    }

    override fun onResult(value: String) {
        runScript(value)
    }

    open fun dispatchMethod(method: MraidCommand, uri: Uri, url: String) {
        throw NullPointerException()
    }

    open fun runScript(script: String) {
        throw NullPointerException()
    }
}
