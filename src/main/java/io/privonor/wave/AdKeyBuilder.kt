/*
 * Builds string keys from a placement id and placement type by joining them with underscores, with
 * an optional fixed suffix or request id. Keys made from the same inputs always match, so they can
 * be used to store and find per-placement entries.
 */
package io.privonor.wave

internal object AdKeyBuilder {

    fun buildPlacementKey(placementId: String, placementType: String): String {
        // For example, placementId "p1" with placementType "VIDEO" gives "p1_VIDEO", and the
        // suffixed builders below extend that same prefix.
        return "${placementId}_$placementType"
    }

    fun buildInstallPromptKey(placementId: String, placementType: String): String {
        return "${placementId}_${placementType}_io.privonor.wave.INSTALL_PROMPT"
    }

    fun buildCompanionKey(placementId: String, placementType: String): String {
        return "${placementId}_${placementType}_io.privonor.wave.COMPANION"
    }

    fun buildAdStatusKey(placementId: String, placementType: String, requestId: String): String {
        return "${placementId}_${placementType}_${requestId}_io.privonor.wave.AD_STATUS"
    }

    fun joinKeyParts(vararg parts: String): String {
        // With no parts this returns an empty string, and a part that contains an underscore
        // cannot be told apart from two parts.
        return parts.joinToString(separator = "_")
    }
}
