/*
 * Reads the id lists of a consent string through BitReader, with ConsentField giving each field's
 * offset and length in the core bits. Each list is built once by a lazy delegate and then reused.
 * The vendor legitimate-interest list needs vendorLIStart, which first measures the whole
 * vendor-consent section.
 */
package io.privonor.wave

/**
 * A TCF v2 string: the core segment's fixed fields and its two vendor sections. The other
 * segments are kept but not read. Fields are decoded on first use; hashCode decodes them all.
 */
internal class MultiSegmentConsent(
    private val core: BitReader,
    private val segments: Array<BitReader>
) : DecodedConsent {
    private val purposes by lazy { core.readField(ConsentField.CORE_PURPOSES_CONSENT) }
    private val specialFeatures by lazy { core.readField(ConsentField.CORE_SPECIAL_FEATURE_OPT_INS) }
    private val purposesLI by lazy { core.readField(ConsentField.CORE_PURPOSES_LI_TRANSPARENCY) }
    private val vendors by lazy { readVendorSection(ConsentField.CORE_VENDOR_MAX_VENDOR_ID.getOffset(core)) }
    private val vendorsLI by lazy { readVendorSection(vendorLIStart) }

    /**
     * The vendor legitimate-interest section follows the vendor-consent section.
     */
    private val vendorLIStart: Int
        get() {
            val start = ConsentField.CORE_VENDOR_MAX_VENDOR_ID.getOffset(core)
            val header = ConsentField.CORE_VENDOR_MAX_VENDOR_ID.getLength(core) +
                ConsentField.CORE_VENDOR_IS_RANGE_ENCODING.getLength(core)
            // The section body is computeRangeLength's result when IsRangeEncoding is set, else
            // MaxVendorId bits, one per vendor; for example a bitfield with MaxVendorId 10 puts
            // the next section 10 bits after the header.
            return start + header + if (core.readBit(start + ConsentField.CORE_VENDOR_MAX_VENDOR_ID.getLength(core))) {
                core computeRangeLength (start + header)
            } else {
                core.readUnsignedShort(start)
            }
        }

    private fun BitReader.readField(field: ConsentField): List<Int> =
        readIds(field.getOffset(this), field.getLength(this))

    /**
     * A section: MaxVendorId, IsRangeEncoding, then a bitfield or range entries.
     */
    private fun readVendorSection(startBit: Int): List<Int> {
        val maxVendorId = core.readUnsignedShort(startBit)
        val rangeBit = startBit + ConsentField.CORE_VENDOR_MAX_VENDOR_ID.getLength(core)
        val dataBit = rangeBit + ConsentField.CORE_VENDOR_IS_RANGE_ENCODING.getLength(core)
        return if (core.readBit(rangeBit)) {
            // Range entries may name ids in any order, so they are sorted to give an ascending
            // list.
            core.readRangeIds(dataBit).sorted()
        } else {
            core.readIds(dataBit, maxVendorId)
        }
    }

    override fun purposesConsent(): Iterable<Int> = purposes
    override fun specialFeatureOptIns(): Iterable<Int> = specialFeatures
    override fun purposesLITransparency(): Iterable<Int> = purposesLI
    override fun vendorConsent(): Iterable<Int> = vendors
    override fun vendorLegitimateInterest(): Iterable<Int> = vendorsLI

    private fun decoded() = listOf(purposes, specialFeatures, purposesLI, vendors, vendorsLI)

    override fun hashCode(): Int = decoded().hashCode()

    /**
     * Only the five lists are compared, so strings that differ only in other core fields or in
     * other segments are equal.
     */
    override fun equals(other: Any?): Boolean = other is MultiSegmentConsent && decoded() == other.decoded()
}
