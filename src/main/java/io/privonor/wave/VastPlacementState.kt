/*
 * Saved placement state fixed to the VAST format; reset also restores the timestamp from a saved
 * currentDuration when one is present.
 */
package io.privonor.wave

import androidx.lifecycle.SavedStateHandle

internal class VastPlacementState(state: SavedStateHandle) : SavedPlacementState(state) {
    var adType = CreativeFormat.VAST
    override val creativeFormat get() = adType

    override fun reset() {
        super.reset()
        savedState.get<Long?>("currentDuration")?.let { timestamp = it }
    }
}
