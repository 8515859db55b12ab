package io.privonor.wave.sdk.adapter

import io.privonor.wave.AdapterInfo

/**
 * Represents the configuration details for the Mintegral adapter.
 *
 * Holds the application ID and key, and the placement and unit identifiers for the
 * different ad types.
 *
 * @property appId The Mintegral application ID.
 * @property appKey The Mintegral application key.
 * @property placementId The placement ID for standard ads.
 * @property unitId The unit ID for standard ads.
 * @property rewardedPlacementId The placement ID for rewarded ads. Optional.
 * @property rewardedUnitId The unit ID for rewarded ads. Optional.
 * @property bannerPlacementId The placement ID for banner ads. Optional.
 * @property bannerUnitId The unit ID for banner ads. Optional.
 *
 */
data class MintegralAdapterInfo @JvmOverloads constructor(
    val appId: String,
    val appKey: String,
    val placementId: String,
    val unitId: String,
    val rewardedPlacementId: String = "",
    val rewardedUnitId: String = "",
    val bannerPlacementId: String = "",
    val bannerUnitId: String = "",
) : AdapterInfo {

    /**
     * All four standard-ad fields must be non-blank, and whitespace-only values fail. The rewarded
     * and banner IDs are never checked, so leaving them at their empty defaults still passes.
     */
    override fun isValid() = appId.isNotBlank() && appKey.isNotBlank() && placementId.isNotBlank() && unitId.isNotBlank()
}
