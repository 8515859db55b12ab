/*
 * Bundles one consent category entry with its key and vendor list.
 */
package io.privonor.wave

internal data class AdPrefItemModel(
    val key: String,
    val category: ConsentCategory,
    val entry: GvlDetailModel,
    val vendors: List<Vendor>
)
