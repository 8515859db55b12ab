/*
 * Holds listener state for one placement: its id, an atomic consumed flag and a listener set that
 * is thread-safe.
 */
package io.privonor.wave

import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.sdk.PrivonorAdListener
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal class PlacementListeners(
    val placementId: String,
    type: PlacementType,
) {

    val consumed = AtomicBoolean(false)

    /**
     * Created on first access; because it is backed by ConcurrentHashMap, adds, removes and
     * iteration can happen on different threads without ConcurrentModificationException.
     */
    val listeners: MutableSet<PrivonorAdListener> by lazy {
        Collections.newSetFromMap(ConcurrentHashMap())
    }
}
