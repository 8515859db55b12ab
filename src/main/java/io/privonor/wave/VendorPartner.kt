/*
 * Pairs a key with its Vendor and an optional GvlModel; equality covers all three.
 */
package io.privonor.wave

internal data class VendorPartner(
    val key: String,
    val vendor: Vendor,
    val gvlModel: GvlModel?
)
