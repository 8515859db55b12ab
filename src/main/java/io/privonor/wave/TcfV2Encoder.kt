/*
 * Writes the TCF v2 core segment field by field into one BitWriter, then encodes the whole bit
 * string once at the end. The order of the writes is the wire layout, so moving any write shifts
 * and corrupts every field after it. Each value is checked against its field width before it is
 * written. An overflow throws ValueOverflowException partway through, and the half-filled writer
 * is dropped.
 */
package io.privonor.wave

import java.util.BitSet

/**
 * Encodes a TcfConsentString as a TCF v2 core string.
 */
internal class TcfV2Encoder(private val tc: TcfConsentString) {

    fun encode(): String {
        val writer = BitWriter(0)
        // The check reads the Int as unsigned. For a 6-bit field, 63 passes, 64 throws, and -1
        // throws.
        writer.writeNumber(checkUnsignedInt(tc.version, ConsentField.CORE_VERSION).toLong(), ConsentField.CORE_VERSION)
        writer.writeInstant(tc.created, ConsentField.CORE_CREATED)
        writer.writeInstant(tc.lastUpdated, ConsentField.CORE_LAST_UPDATED)
        writer.writeNumber(checkUnsignedInt(tc.cmpId, ConsentField.CORE_CMP_ID).toLong(), ConsentField.CORE_CMP_ID)
        writer.writeNumber(checkUnsignedInt(tc.cmpVersion, ConsentField.CORE_CMP_VERSION).toLong(), ConsentField.CORE_CMP_VERSION)
        writer.writeNumber(checkUnsignedInt(tc.consentScreen, ConsentField.CORE_CONSENT_SCREEN).toLong(), ConsentField.CORE_CONSENT_SCREEN)
        writer.writeLetters(tc.consentLanguage, ConsentField.CORE_CONSENT_LANGUAGE)
        writer.writeNumber(checkUnsignedInt(tc.vendorListVersion, ConsentField.CORE_VENDOR_LIST_VERSION).toLong(), ConsentField.CORE_VENDOR_LIST_VERSION)
        writer.writeNumber(checkUnsignedInt(tc.policyVersion, ConsentField.CORE_TCF_POLICY_VERSION).toLong(), ConsentField.CORE_TCF_POLICY_VERSION)
        writer.writeBoolean(tc.isServiceSpecific, ConsentField.CORE_IS_SERVICE_SPECIFIC)
        writer.writeBoolean(tc.useNonStandardStacks, ConsentField.CORE_USE_NON_STANDARD_STACKS)
        // Purpose and special-feature fields give one bit per id, so the highest id may not exceed
        // the bit length. A 12-bit field accepts ids up to 12, and an id of 13 throws.
        writeIds(writer, tc.specialFeatureOptins, ConsentField.CORE_SPECIAL_FEATURE_OPT_INS)
        writeIds(writer, tc.purposeConsents, ConsentField.CORE_PURPOSES_CONSENT)
        writeIds(writer, tc.purposeLegitimateInterests, ConsentField.CORE_PURPOSES_LI_TRANSPARENCY)
        writer.writeBoolean(tc.purposeOneTreatment, ConsentField.CORE_PURPOSE_ONE_TREATMENT)
        writer.writeLetters(tc.publisherCountryCode, ConsentField.CORE_PUBLISHER_CC)

        // Vendor ids are limited by the value range of the max-vendor-id field, which is 2^n - 1
        // (65535 for 16 bits), not by a bit count.
        ensureFitsMask(tc.vendorConsents, ConsentField.CORE_VENDOR_MAX_VENDOR_ID)
        writer.append(VendorBitSet().addVendors(tc.vendorConsents.build()).encode(false))
        ensureFitsMask(tc.vendorLegitimateInterests, ConsentField.CORE_VENDOR_MAX_VENDOR_ID)
        writer.append(VendorBitSet().addVendors(tc.vendorLegitimateInterests.build()).encode(false))

        // Publisher restrictions: each entry lists its vendors as range entries only.
        writer.writeNumber(checkListSize(tc.publisherRestrictionList)!!.size.toLong(), ConsentField.CORE_NUM_PUB_RESTRICTION)
        // The count is written before the entries and was checked against the width of
        // CORE_NUM_PUB_RESTRICTION. Each entry is purpose id, then restriction type, then its
        // vendors.
        tc.publisherRestrictionList.forEach { restriction ->
            writer.writeNumber(checkUnsignedInt(restriction.purposeId, ConsentField.PURPOSE_ID).toLong(), ConsentField.PURPOSE_ID)
            writer.writeNumber(checkUnsignedInt(restriction.restrictionType, ConsentField.RESTRICTION_TYPE).toLong(), ConsentField.RESTRICTION_TYPE)
            writer.append(
                VendorBitSet(BitSet(), 0, false, true, false, false)
                    .addVendors(restriction.vendors)
                    .encode(false)
            )
        }
        return writer.toEncodedString()
    }

    private fun writeIds(writer: BitWriter, ids: IdSet.Builder, field: ConsentField) {
        ensureFitsBits(ids, field)
        // The field has a fixed width, so ids that are absent are written as zero bits.
        writer.writeBitSet(ids.build(), field.bitLength)
    }
}
