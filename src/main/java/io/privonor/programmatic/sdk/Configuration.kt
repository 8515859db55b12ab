package io.privonor.programmatic.sdk

import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.sdk.PrivonorGender
import io.privonor.wave.sdk.banner.PrivonorBannerPosition
import io.privonor.wave.sdk.banner.PrivonorBannerSize

/**
 * Configuration for the programmatic SDK.
 *
 * Holds the placement details, targeting information and banner display preferences.
 *
 * @property placementId The identifier of the ad placement.
 * @property gender The user's gender.
 *                  Defaults to [PrivonorGender.UNKNOWN].
 * @property birthYear The user's birth year.
 *                     Optional, defaults to null.
 * @property externalUserId An identifier of the user in the host application.
 *                         Optional, defaults to null.
 * @property bannerSize The size of banner ads.
 *                     Defaults to [PrivonorBannerSize.BANNER].
 * @property bannerPosition The screen position of banner ads.
 *                         Defaults to [PrivonorBannerPosition.BOTTOM].
 *
 * @sample
 * ```
 * // Basic configuration
 * Configuration(placementId = "placement_id")
 *
 * // Full  configuration for banner at middle
 * Configuration(
 *     placementId = "banner_placement_id",
 *     gender = PrivonorGender.MALE,
 *     birthYear = 1990,
 *     bannerSize = PrivonorBannerSize.MEDIUM_RECTANGLE_300_250,
 *     bannerPosition = PrivonorBannerPosition.MIDDLE
 * )
 * ```
 *
 * @see PrivonorGender for available gender options
 * @see PrivonorBannerSize for available banner size options
 * @see PrivonorBannerPosition for available banner position options
 */
data class Configuration @JvmOverloads constructor(
    val placementId: String,
    /**
     * Optional SDK hash, defaults to null.
     */
    val sdkHash: String? = null, 
    val gender: PrivonorGender = PrivonorGender.UNKNOWN,
    val birthYear: Int? = null,
    val externalUserId: String? = null,
    val bannerSize: PrivonorBannerSize = PrivonorBannerSize.BANNER,
    val bannerPosition: PrivonorBannerPosition = PrivonorBannerPosition.BOTTOM,
) {
    /**
     * Declared in the body rather than the constructor, so it is left out of the generated equals,
     * hashCode, toString and copy. Two configurations that differ only in this field compare
     * equal, and copy() gives the new instance VIDEO_INTERSTITIAL again rather than carrying the
     * current value over. Only code in this module can change it.
     */
    internal var placementType: PlacementType = PlacementType.VIDEO_INTERSTITIAL
}
