package io.privonor.wave

/**
 * Data class, so equality and copy cover all four fields, including the vendor list.
 */
data class AdPrefItemModel(
    val key: String,
    val type: ConsentCategory,
    val gvlDetailModel: GvlDetailModel,
    val vendors: List<Vendor>
)
