/*
 * Lists the two positions, top and bottom, a banner may take.
 */
package io.privonor.wave.sdk.banner

enum class PrivonorBannerPosition {
    TOP,
    BOTTOM
}
