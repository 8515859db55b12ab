package io.privonor.wave;

/**
 * A publisher restriction: a purpose, the restriction type and the vendors it applies to.
 */
public final class VendorRestriction {
    public final int purposeId;
    public final int restrictionType;
    public final IdSet vendors;

    public VendorRestriction(int purposeId, int restrictionType, IdSet vendors) {
        this.purposeId = purposeId;
        this.restrictionType = restrictionType;
        this.vendors = vendors;
    }
}
