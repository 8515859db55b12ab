package io.privonor.wave;

/**
 * The fields of a TC string: the width of each in bits and, for the fields at a fixed place, the
 * bit offset from the start of the string (-1 where the place depends on earlier fields).
 */
public enum ConsentField {
    CORE_VERSION(6, 0),
    CORE_CREATED(36, 6),
    CORE_LAST_UPDATED(36, 42),
    CORE_CMP_ID(12, 78),
    CORE_CMP_VERSION(12, 90),
    CORE_CONSENT_SCREEN(6, 102),
    CORE_CONSENT_LANGUAGE(12, 108),
    CORE_VENDOR_LIST_VERSION(12, 120),
    CORE_TCF_POLICY_VERSION(6, 132),
    CORE_IS_SERVICE_SPECIFIC(1, 138),
    CORE_USE_NON_STANDARD_STACKS(1, 139),
    CORE_SPECIAL_FEATURE_OPT_INS(12, 140),
    CORE_PURPOSES_CONSENT(24, 152),
    CORE_PURPOSES_LI_TRANSPARENCY(24, 176),
    CORE_PURPOSE_ONE_TREATMENT(1, 200),
    CORE_PUBLISHER_CC(12, 201),
    CORE_VENDOR_MAX_VENDOR_ID(16, 213),
    CORE_VENDOR_IS_RANGE_ENCODING(1, 229),
    CORE_NUM_PUB_RESTRICTION(12, -1),

    NUM_ENTRIES(12, -1),
    IS_A_RANGE(1, -1),
    START_OR_ONLY_VENDOR_ID(16, -1),
    END_VENDOR_ID(16, -1),
    PURPOSE_ID(6, -1),
    RESTRICTION_TYPE(2, -1),
    CHAR(6, -1),

    V1_VERSION(6, 0),
    V1_CREATED(36, 6),
    V1_LAST_UPDATED(36, 42),
    V1_CMP_ID(12, 78),
    V1_CMP_VERSION(12, 90),
    V1_CONSENT_SCREEN(6, 102),
    V1_CONSENT_LANGUAGE(12, 108),
    V1_VENDOR_LIST_VERSION(12, 120),
    V1_PURPOSES_ALLOW(24, 132),
    V1_VENDOR_MAX_VENDOR_ID(16, 156),
    V1_VENDOR_IS_RANGE_ENCODING(1, 172),
    V1_VENDOR_DEFAULT_CONSENT(1, 173),
    V1_VENDOR_NUM_ENTRIES(12, 174);

    private final int bitLength;
    private final int offset;

    ConsentField(int bitLength, int offset) {
        this.bitLength = bitLength;
        this.offset = offset;
    }

    public int getBitLength() {
        return bitLength;
    }

    /**
     * The width of the field in the given string; every field has a fixed width.
     */
    public int getLength(BitReader reader) {
        return bitLength;
    }

    /**
     * The bit offset of the field in the given string; throws for a field without a fixed place.
     */
    public int getOffset(BitReader reader) {
        if (offset < 0) {
            throw new InvalidFieldException(name() + " has no fixed offset");
        }
        return offset;
    }
}
