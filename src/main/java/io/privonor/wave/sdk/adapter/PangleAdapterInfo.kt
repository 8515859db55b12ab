/*
 * Carries Pangle app and placement identifiers.
 */
package io.privonor.wave.sdk.adapter

import io.privonor.wave.AdapterInfo

data class PangleAdapterInfo @JvmOverloads constructor(
    val appId: String,
    val placementId: String,
    val rewardedPlacementId: String = "",
    val bannerPlacementId: String = "",
) : AdapterInfo {
    /**
     * Blank rewarded or banner placement IDs still pass validation.
     */
    override fun isValid() = appId.isNotBlank() && placementId.isNotBlank()
}
