/*
 * Maps each consent field to the fixed IABTCF_-prefixed key string it is stored under. The fields
 * fall into CMP metadata, scope and display flags, the TC string, vendor and purpose consent
 * fields, and an additional consent entry.
 */
package io.privonor.wave

internal enum class IabConsentKey(val key: String) {

    CmpSdkID("IABTCF_CmpSdkID"),
    CmpSdkVersion("IABTCF_CmpSdkVersion"),
    PolicyVersion("IABTCF_PolicyVersion"),

    GdprApplies("IABTCF_gdprApplies"),
    PublisherCC("IABTCF_PublisherCC"),
    PurposeOneTreatment("IABTCF_PurposeOneTreatment"),
    UseNonStandardTexts("IABTCF_UseNonStandardTexts"),

    TCString("IABTCF_TCString"),

    VendorConsents("IABTCF_VendorConsents"),
    VendorLegitimateInterests("IABTCF_VendorLegitimateInterests"),
    PurposeConsents("IABTCF_PurposeConsents"),
    PurposeLegitimateInterests("IABTCF_PurposeLegitimateInterests"),
    SpecialFeaturesOptIns("IABTCF_SpecialFeaturesOptIns"),

    GoogleAdditionalConsent("IABTCF_AddtlConsent");

    companion object {
        /**
         * VALUES waits until it is first read to call values(), which builds a new array on every
         * call. It then reuses that one array, so readers must go through VALUES.value.
         */
        internal val VALUES = lazy { values() }
    }
}
