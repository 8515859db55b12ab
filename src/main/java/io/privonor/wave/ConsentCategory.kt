/*
 * Enumerates four consent categories, each constructed with a human-readable label string.
 */
package io.privonor.wave

enum class ConsentCategory(label: String) {
    PURPOSES("purposes"),
    SPECIAL_PURPOSES("special purposes"),
    FEATURES("features"),
    SPECIAL_FEATURES("special features")
}
