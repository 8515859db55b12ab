/*
 * Encodes TC strings with TcfConsentString and reads them back with the project's BitReader and
 * MultiSegmentConsent, so the encoder and the decoders are checked against each other. The first
 * test sets every core field and a few ids in each consent set, then compares field by field. The
 * second forces range encoding with a large vendor id. It then walks the bit layout past both
 * vendor sections to parse the publisher restrictions by hand.
 */
package io.privonor.wave

import io.privonor.wave.ConsentField.*
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Base64

/** TcfConsentString's encoder against the project's own decoders (MultiSegmentConsent, BitReader). */
class TcStringTest {

    private fun ids(vararg ids: Int) = IdSet.fromList(ids.toList())
    /**
     * The string is base64url, and only the core segment before the first dot is decoded.
     */
    private fun reader(tc: String) = BitReader(Base64.getUrlDecoder().decode(tc.split(".")[0]))

    /** Bits taken by a vendor section (MaxVendorId, IsRangeEncoding, bitfield or range entries) at [start]. */
    private fun sectionLength(r: BitReader, start: Int) =
        17 + if (r.readBit(start + 16)) r.computeRangeLength(start + 17) else r.readUnsignedShort(start)

    @Test
    fun v2KeepsCoreFieldsAndEveryChoice() {
        val tc = TcfConsentString().apply {
            version = 2; cmpId = 409; cmpVersion = 7; consentScreen = 2; consentLanguage = "DE"
            vendorListVersion = 42; policyVersion = 4; publisherCountryCode = "FR"
            purposeConsents.addAll(ids(1, 3, 24))
            purposeLegitimateInterests.addAll(ids(2, 7))
            specialFeatureOptins.addAll(ids(1, 12))
            vendorConsents.addAll(ids(3, 8, 10))
            vendorLegitimateInterests.addAll(ids(5))
        }
        val r = reader(tc.encode())
        // The created time is stored in tenths of a second, so the expected value divides the
        // epoch milliseconds by 100.
        assertEquals(
            listOf(2, tc.created.toEpochMilli() / 100, 409, 7, 2, "DE", 42, 4, "FR"),
            listOf(r.readSixBitField(CORE_VERSION).toInt(), r.readLongField(CORE_CREATED), r.readTwelveBitField(CORE_CMP_ID),
                r.readTwelveBitField(CORE_CMP_VERSION), r.readSixBitField(CORE_CONSENT_SCREEN).toInt(), r.readLetterPair(CORE_CONSENT_LANGUAGE),
                r.readTwelveBitField(CORE_VENDOR_LIST_VERSION), r.readSixBitField(CORE_TCF_POLICY_VERSION).toInt(), r.readLetterPair(CORE_PUBLISHER_CC))
        )

        val d = MultiSegmentConsent(r, emptyArray())
        assertEquals(listOf(1, 3, 24), d.purposesConsent().toList())
        assertEquals(listOf(2, 7), d.purposesLITransparency().toList())
        assertEquals(listOf(1, 12), d.specialFeatureOptIns().toList())
        assertEquals(listOf(3, 8, 10), d.vendorConsent().toList())
        assertEquals(listOf(5), d.vendorLegitimateInterest().toList())
    }

    @Test
    fun rangeEncodedVendorsAndPublisherRestrictions() {
        // Ids 1..400 plus 755 make MaxVendorId 755. A bitfield would cost 755 bits, while two
        // range entries cost far fewer, so the encoder must choose ranges.
        val many = (1..400).toList() + 755
        val tc = TcfConsentString().apply {
            version = 2
            vendorConsents.addAll(IdSet.fromList(many))
            vendorLegitimateInterests.addAll(IdSet.fromList((2..300).toList()))
            publisherRestrictionList += VendorRestriction(2, 1, ids(10, 11, 12, 755))
            publisherRestrictionList += VendorRestriction(7, 2, ids(1))
        }.encode()
        val r = reader(tc)
        // The offset of MaxVendorId is the start of the vendor consent section; its 16 bits are
        // followed by the IsRangeEncoding bit.
        val vendorStart = CORE_VENDOR_MAX_VENDOR_ID.getOffset(r)
        assertEquals(755, r.readUnsignedShort(vendorStart))
        assertEquals(true, r.readBit(vendorStart + 16)) // ranges: shorter than 755 bits

        val d = MultiSegmentConsent(r, emptyArray())
        assertEquals(many, d.vendorConsent().toList())
        assertEquals((2..300).toList(), d.vendorLegitimateInterest().toList())

        // The legitimate-interest vendor section follows the consent section, and the restrictions
        // follow that; sectionLength skips each section in turn.
        val liStart = vendorStart + sectionLength(r, vendorStart)
        var pos = liStart + sectionLength(r, liStart)
        // NumPubRestrictions, a 12-bit count, which is 2 here.
        assertEquals(2, r.readTwelveBits(pos))
        pos += 12
        val restrictions = (1..2).map {
            // Each restriction is a 6-bit purpose, a 2-bit type, then a range list of vendor ids.
            // pos therefore advances 8 bits plus whatever computeRangeLength reports for that
            // list.
            val purpose = r.readBits(pos, 6).toInt()
            val type = r.readBits(pos + 6, 2).toInt()
            val vendors = r.readRangeIds(pos + 8)
            pos += 8 + r.computeRangeLength(pos + 8)
            Triple(purpose, type, vendors)
        }
        assertEquals(listOf(Triple(2, 1, setOf(10, 11, 12, 755)), Triple(7, 2, setOf(1))), restrictions)
    }
}
