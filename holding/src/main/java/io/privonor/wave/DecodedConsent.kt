package io.privonor.wave

/**
 * The choices read back from a TC string, each as the ids that are set.
 */
internal interface DecodedConsent {
    fun purposesConsent(): Iterable<Int>
    fun specialFeatureOptIns(): Iterable<Int>
    fun purposesLITransparency(): Iterable<Int>
    fun vendorConsent(): Iterable<Int>
    fun vendorLegitimateInterest(): Iterable<Int>
}

internal enum class DecodeMode {
    LAZY
}

/**
 * Ids 1..numBits whose bit is set, bit i standing for id i + 1.
 */
internal fun BitReader.readIds(startBit: Int, numBits: Int): List<Int> =
    (0 until numBits).filter { readBit(startBit + it) }.map { it + 1 }

/**
 * The ids listed by the range entries that follow the NumEntries field at startBit.
 */
internal fun BitReader.readRangeIds(startBit: Int): Set<Int> {
    val ids = LinkedHashSet<Int>()
    val numEntries = readTwelveBits(startBit)
    var position = startBit + ConsentField.NUM_ENTRIES.getLength(this)
    repeat(numEntries) {
        val isRange = readBit(position)
        position += ConsentField.IS_A_RANGE.getLength(this)
        val start = readUnsignedShort(position)
        position += ConsentField.START_OR_ONLY_VENDOR_ID.getLength(this)
        if (isRange) {
            val end = readUnsignedShort(position)
            position += ConsentField.END_VENDOR_ID.getLength(this)
            ids.addAll(start..end)
        } else {
            ids.add(start)
        }
    }
    return ids
}

/**
 * A TCF v1 string: the purposes allowed and the vendor consents.
 */
internal class SingleSegmentConsent(private val reader: BitReader) : DecodedConsent {
    private val purposes by lazy {
        reader.readIds(ConsentField.V1_PURPOSES_ALLOW.getOffset(reader), ConsentField.V1_PURPOSES_ALLOW.getLength(reader))
    }

    private val vendors by lazy {
        val maxVendorId = reader.readIntField(ConsentField.V1_VENDOR_MAX_VENDOR_ID)
        if (reader.readBooleanField(ConsentField.V1_VENDOR_IS_RANGE_ENCODING)) {
            // Listed ids take the opposite of the default consent.
            val defaultConsent = reader.readBooleanField(ConsentField.V1_VENDOR_DEFAULT_CONSENT)
            val listed = reader.readRangeIds(ConsentField.V1_VENDOR_NUM_ENTRIES.getOffset(reader))
            (1..maxVendorId).filter { (it in listed) != defaultConsent }
        } else {
            reader.readIds(ConsentField.V1_VENDOR_DEFAULT_CONSENT.getOffset(reader), maxVendorId)
        }
    }

    override fun purposesConsent(): Iterable<Int> = purposes
    override fun specialFeatureOptIns(): Iterable<Int> = emptyList()
    override fun purposesLITransparency(): Iterable<Int> = emptyList()
    override fun vendorConsent(): Iterable<Int> = vendors
    override fun vendorLegitimateInterest(): Iterable<Int> = emptyList()

    override fun hashCode(): Int = purposes.hashCode() * 31 + vendors.hashCode()

    override fun equals(other: Any?): Boolean =
        other is SingleSegmentConsent && purposes == other.purposes && vendors == other.vendors
}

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

    override fun hashCode(): Int =
        listOf(purposes, specialFeatures, purposesLI, vendors, vendorsLI).hashCode()

    override fun equals(other: Any?): Boolean =
        other is MultiSegmentConsent && hashCode() == other.hashCode() &&
            listOf(purposes, specialFeatures, purposesLI, vendors, vendorsLI) ==
            listOf(other.purposes, other.specialFeatures, other.purposesLI, other.vendors, other.vendorsLI)
}
