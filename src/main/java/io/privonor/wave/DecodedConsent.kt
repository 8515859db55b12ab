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
