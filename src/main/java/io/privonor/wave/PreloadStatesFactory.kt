/*
 * Creates the empty concurrent map, keyed by placement id, that backs BannerAdHandler's
 * preloadStates.
 */
package io.privonor.wave

import java.util.concurrent.ConcurrentHashMap

internal object PreloadStatesFactory : () -> ConcurrentHashMap<String, Boolean> {
    override fun invoke(): ConcurrentHashMap<String, Boolean> {
        return ConcurrentHashMap<String, Boolean>()
    }
}
