/*
 * Declares the state one ad interaction exposes: identity, view state, format, placement, reward
 * status, elapsed time and touch points.
 */
package io.privonor.wave

import android.graphics.PointF
import io.privonor.wave.api.shared.placement.v1.PlacementType
import java.util.concurrent.atomic.AtomicLong

internal interface AdInteractionState {
    val id: String?

    var viewState: ViewState

    val creativeFormat: CreativeFormat

    fun markRewarded(rewarded: Boolean)

    val placementType: PlacementType

    val elapsedMillis: AtomicLong

    fun reset()

    /**
     * These are read-only references to mutable points, so they are updated in place.
     */
    val startTouch: PointF
    val endTouch: PointF
    var timestamp: Long
    val isRewarded: Boolean
}
