package io.privonor.wave

/**
 * Pairs an additional vendor with the key identifying it and its optional GVL model.
 *
 * @property key The key identifying this entity.
 * @property additionalVendor The vendor data.
 * @property gvlModel Optional [GvlModel] with detailed vendor information, or `null`.
 */
internal data class AdditionalVendorPartner(
  val key: String,
  val additionalVendor: AdditionalVendor,
  val gvlModel: GvlModel?,
)
