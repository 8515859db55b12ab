package io.privonor.wave.sdk

import io.privonor.wave.sdk.banner.PrivonorBannerPosition
import io.privonor.wave.sdk.banner.PrivonorBannerSize

/**
 * Size and screen position of a banner placement, given to [PrivonorWave.loadBannerAd].
 */
data class PrivonorBannerConfig @JvmOverloads constructor(
    val bannerSize: PrivonorBannerSize = PrivonorBannerSize.BANNER,
    val bannerPosition: PrivonorBannerPosition = PrivonorBannerPosition.BOTTOM,
)
