package io.privonor.wave.sdk.adapter

import io.privonor.wave.AdapterInfo

/**
 * Configuration of the Meta adapter.
 *
 * Holds the app ID and the placement IDs for the different ad formats
 * (standard, rewarded and banner).
 *
 * @property appId The Meta app ID.
 * @property placementId The placement ID for standard ads.
 * @property rewardedPlacementId The placement ID for rewarded ads.
 *                              Optional - defaults to empty string.
 * @property bannerPlacementId The placement ID for banner ads.
 *                            Optional - defaults to empty string.
 *
 * @sample
 * ```
 * // Basic configuration with only standard ads
 * MetaAdapterInfo(
 *     appId = "your_meta_app_id",
 *     placementId = "your_placement_id"
 * )
 *
 * // Full configuration with all ad formats
 * MetaAdapterInfo(
 *     appId = "your_meta_app_id",
 *     placementId = "your_placement_id",
 *     rewardedPlacementId = "your_rewarded_placement_id",
 *     bannerPlacementId = "your_banner_placement_id"
 * )
 * ```
 *
 * @see AdapterInfo for the interface this class implements
 *
 */
data class MetaAdapterInfo @JvmOverloads constructor(
    val appId: String,
    val placementId: String,
    val rewardedPlacementId: String = "",
    val bannerPlacementId: String = "",
) : AdapterInfo {

    /**
     * Only the app ID and the standard placement ID must be non-blank, and whitespace-only values
     * count as blank. The rewarded and banner IDs are not checked, so their empty defaults still
     * pass.
     */
    override fun isValid(): Boolean = appId.isNotBlank() && placementId.isNotBlank()
}
