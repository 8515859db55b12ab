/*
 * Holds one placement's interaction state behind AdInteractionState: the reward flag, close time,
 * notification flags, view state, id, type and touch points. reset reads several of these back
 * from a SavedStateHandle and keeps the current value wherever a key is absent.
 */
package io.privonor.wave

import android.graphics.PointF
import androidx.lifecycle.SavedStateHandle
import io.privonor.wave.api.shared.placement.v1.PlacementType
import java.util.concurrent.atomic.AtomicLong

internal open class SavedPlacementState(
    protected val savedState: SavedStateHandle
) : AdInteractionState {

    private var rewarded = false
    /**
     * A value of -1 means no close time is set. elapsedMillis returns this same AtomicLong, so
     * callers update it in place.
     */
    private var closeTime = AtomicLong(-1)
    private var placementId: String? = null
    private var creativeType: CreativeFormat = CreativeFormat.MRAID

    override val id: String? get() = placementId
    override val creativeFormat: CreativeFormat
        get() = creativeType

    // Restores the persisted values from the saved state handle
    override fun reset() {
        // A stored time of zero or less is ignored, and the counter keeps its current value.
        val closeTime = savedState.get<Long>("currentCloseTime")?.takeIf { it > 0 }
        if (closeTime != null) {
            this.closeTime.set(closeTime)
        }
        notifiedShown = savedState.get<Boolean>("notifiedShown") ?: notifiedShown
        notifiedClosed = savedState.get<Boolean>("notifiedClosed") ?: notifiedClosed
        viewState = savedState.get<ViewState>("currentViewState") ?: viewState
        // Unlike the flags, a missing id replaces the current one with null.
        placementId = savedState.get<String>("placementId")
        // A missing key is read as 0. If fromValue returns null, the type falls back to
        // VIDEO_INTERSTITIAL.
        placementType = PlacementType.fromValue(savedState.get<Int>("placementType") ?: 0)
            ?: PlacementType.VIDEO_INTERSTITIAL
    }

    override var isRewarded: Boolean
        get() = rewarded
        set(value) { rewarded = value }
    override var timestamp: Long = 0L

    override val elapsedMillis: AtomicLong
        get() = closeTime

    var notifiedShown: Boolean = false
    var notifiedClosed: Boolean = false

    final override var placementType: PlacementType = PlacementType.VIDEO_INTERSTITIAL
        private set

    override var viewState: ViewState = FinishedState
    final override var startTouch: PointF = PointF()
        private set
    override val endTouch: PointF = PointF()

    override fun markRewarded(rewarded: Boolean) { isRewarded = rewarded }
}
