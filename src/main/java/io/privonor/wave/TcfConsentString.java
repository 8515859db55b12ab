package io.privonor.wave;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the values of a Transparency and Consent string and encodes them.
 */
public class TcfConsentString {

    /**
     * Version of the consent string; 1 selects the TCF v1 encoding.
     */
    public int version = 0;

    /**
     * When the consent string was created, truncated to the day (UTC).
     */
    public Instant created;

    /**
     * When the consent string was last updated; initially equal to the created value.
     */
    public Instant lastUpdated;

    /**
     * ID of the Consent Management Platform.
     */
    public int cmpId = 0;

    /**
     * Version of the Consent Management Platform.
     */
    public int cmpVersion = 0;

    /**
     * Screen of the CMP UI that served the consent string.
     */
    public int consentScreen = 0;

    /**
     * Two-letter language code of the CMP user interface.
     */
    public String consentLanguage = "EN";

    /**
     * Version of the vendor list in effect when the consent string was created.
     */
    public int vendorListVersion = 0;

    /**
     * Purposes the user has allowed.
     */
    public IdSet.Builder purposeConsents = IdSet.builder();

    public IdSet.Builder vendorConsents = IdSet.builder();

    public int policyVersion = 0;

    public boolean useNonStandardStacks = false;
    public boolean isServiceSpecific = false;

    /**
     * Special Features the user has opted into.
     */
    public IdSet.Builder specialFeatureOptins  = IdSet.builder();

    public IdSet.Builder purposeLegitimateInterests  = IdSet.builder();
    public boolean purposeOneTreatment = false;
    public String publisherCountryCode = "US";
    public IdSet.Builder vendorLegitimateInterests  = IdSet.builder();
    public IdSet.Builder publisherRestrictions  = IdSet.builder();
    public IdSet.Builder publisherConsents  = IdSet.builder();
    public IdSet.Builder publisherLegitimateInterests  = IdSet.builder();

    public IdSet.Builder customPurposeConsents  = IdSet.builder();
    public IdSet.Builder customPurposeLegitimateInterests  = IdSet.builder();

    /**
     * Vendors specifically allowed.
     */
    public IdSet.Builder allowedVendors  = IdSet.builder();

    public final List<VendorRestriction> publisherRestrictionList = new ArrayList<>();

    public TcfConsentString() {
        // Truncating to the day stores the creation time at day precision in UTC. lastUpdated
        // starts as the same instant, so a new string has equal created and updated times.
        created = Instant.now(Clock.systemUTC()).truncatedTo(ChronoUnit.DAYS);
        lastUpdated = created;
    }

    /**
     * Encodes the string from the above parameter values.
     *
     * @return the encoded consent string
     */
    public String encode() {

        // version 1 uses the TCFv1 layout
        if (version == 1) {
            // Any version other than 1, including the default 0, goes to the v2 encoder, which is
            // handed this whole object.
            return encodeTcfv1();
        } else {
            // everything else uses the TCFv2 encoder
            return new TcfV2Encoder(this).encode();
        }
    }


    /**
     * Encodes TCFv1 based on the parameter values of this class.
     *
     * @return A TCFv1 consent string;
     */
    private String encodeTcfv1() {
        // Guard for direct calls; encode only reaches this method when version is 1.
        if (this.version != 1) {
            throw new IllegalArgumentException("version must be 1: " + this.version);
        }

        // The write order below is the bit layout of the string; reordering these calls shifts the
        // offset of every later field.
        final BitWriter writer = new BitWriter(0);
        writer.writeBits(this.version, ConsentField.V1_VERSION.getBitLength());
        writer.writeInstant(this.created, ConsentField.V1_CREATED);
        writer.writeInstant(this.lastUpdated, ConsentField.V1_LAST_UPDATED);
        writer.writeBits(this.cmpId, ConsentField.V1_CMP_ID.getBitLength());
        writer.writeBits(this.cmpVersion, ConsentField.V1_CMP_VERSION.getBitLength());
        writer.writeBits(this.consentScreen, ConsentField.V1_CONSENT_SCREEN.getBitLength());
        writer.writeLetters(this.consentLanguage, ConsentField.V1_CONSENT_LANGUAGE);
        writer.writeBits(this.vendorListVersion, ConsentField.V1_VENDOR_LIST_VERSION.getBitLength());
        writer.writeBitSet(this.purposeConsents.build(), ConsentField.V1_PURPOSES_ALLOW.getBitLength());

        // The default consent of false is written only if range entries are chosen, because
        // encode(true) places it after the range flag in that branch alone.
        final VendorBitSet vendors = new VendorBitSet();
        vendors.defaultConsent = false;
        writer.append(vendors.addVendors(this.vendorConsents.build()).encode(true));
        return writer.toEncodedString();
    }

    /**
     * Checks that the code exactly fills the letter slots of the field, then upper-cases it, so
     * the case of the input does not matter. A null code throws NullPointerException.
     */
    public final String normalizeCode(String code, ConsentField field) {
        // Slot count is the field's bits over the bits per letter, e.g. a 12-bit field of 6-bit
        // letters gives 2.
        int maxLength = field.getBitLength() / ConsentField.CHAR.getBitLength();
        if (code.length() != maxLength) {
                throw new IllegalArgumentException(code + " must be length 2 but is " + code.length());
        }
        return code.toUpperCase();
    }
}
