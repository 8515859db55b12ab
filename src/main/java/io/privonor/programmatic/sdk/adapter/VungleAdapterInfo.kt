package io.privonor.programmatic.sdk.adapter

import sdk.core.base.common.adapter.AdapterInfo

data class VungleAdapterInfo @JvmOverloads constructor(
    var appId: String,
    var placementId: String,
    var publisherAccountId: String? = null,
    val rewardedPlacementId: String = "",
    val bannerId: String = "",
) : AdapterInfo {
    override fun isValid() = appId.isNotBlank() && placementId.isNotBlank()
}
