/*
 * Immutable impression record given to programmatic listeners; provider and platform fall back to
 * fixed defaults when not supplied.
 */
package io.privonor.programmatic.sdk

data class PrivonorAdImpression(
    val userId: String,
    val placementId: String,
    val type: String,
    val auctionId: String,
    val bidderName: String,
    val appId: String,
    val deviceId: String,
    val provider: String = "privonor",
    val platform: String = "android"
)
