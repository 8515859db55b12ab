/*
 * Holds the Vungle adapter's app and placement IDs and checks that the required ones are present.
 */
package io.privonor.wave.sdk.adapter

import io.privonor.wave.AdapterInfo

data class VungleAdapterInfo @JvmOverloads constructor(
    var appId: String,
    var placementId: String,
    var publisherAccountId: String? = null,
    val rewardedPlacementId: String = "",
    val bannerId: String = "",
) : AdapterInfo {
    /**
     * Whitespace-only IDs fail; the account, rewarded and banner IDs are not checked.
     */
    override fun isValid() = appId.isNotBlank() && placementId.isNotBlank()
}
