/*
 * Decodes the purpose and vendor lists of a TCF v1 string from the shared BitReader, lazily and
 * once each. The v2-only lists are always empty.
 */
package io.privonor.wave

/**
 * A TCF v1 string: the purposes allowed and the vendor consents.
 */
internal class SingleSegmentConsent(private val reader: BitReader) : DecodedConsent {
    private val purposes by lazy {
        reader.readIds(ConsentField.V1_PURPOSES_ALLOW.getOffset(reader), ConsentField.V1_PURPOSES_ALLOW.getLength(reader))
    }

    private val vendors by lazy {
        val maxVendorId = reader.readIntField(ConsentField.V1_VENDOR_MAX_VENDOR_ID)
        // Range example with maxVendorId 6 and listed ids {2,5}: when defaultConsent is false the
        // result is [2,5]; when it is true the result is [1,3,4,6].
        if (reader.readBooleanField(ConsentField.V1_VENDOR_IS_RANGE_ENCODING)) {
            // Listed ids take the opposite of the default consent.
            val defaultConsent = reader.readBooleanField(ConsentField.V1_VENDOR_DEFAULT_CONSENT)
            val listed = reader.readRangeIds(ConsentField.V1_VENDOR_NUM_ENTRIES.getOffset(reader))
            (1..maxVendorId).filter { (it in listed) != defaultConsent }
        } else {
            // In bitfield form the vendor bits start at the offset of the default-consent field,
            // with one bit for each id from 1 to maxVendorId.
            reader.readIds(ConsentField.V1_VENDOR_DEFAULT_CONSENT.getOffset(reader), maxVendorId)
        }
    }

    override fun purposesConsent(): Iterable<Int> = purposes
    override fun specialFeatureOptIns(): Iterable<Int> = emptyList()
    override fun purposesLITransparency(): Iterable<Int> = emptyList()
    override fun vendorConsent(): Iterable<Int> = vendors
    override fun vendorLegitimateInterest(): Iterable<Int> = emptyList()
}
