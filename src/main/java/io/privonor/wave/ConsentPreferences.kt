package io.privonor.wave

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONObject

/**
 * The consent keys: the app's default preferences file, where other SDKs read the IABTCF_ keys.
 */
internal class ConsentPreferences(private val context: Context) {

    private val prefsLazy = lazy {
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    fun getPreferences(): SharedPreferences = prefsLazy.value

    /**
     * The stored TC string, null when none is stored.
     */
    val tcString: String?
        get() = getPreferences().getString(IabConsentKey.TCString.key, null)

    /**
     * Booleans are stored as 1 or 0, as the IAB keys are ints; null removes the key.
     */
    fun putValue(key: IabConsentKey, value: Any?) = getPreferences().edit {
        when (value) {
            null -> remove(key.key)
            is Boolean -> putInt(key.key, if (value) 1 else 0)
            is Int -> putInt(key.key, value)
            else -> putString(key.key, value.toString())
        }
    }

    /**
     * Stores each additional vendor's choice as {"id": enabled}.
     */
    fun saveAdditionalVendors(vendors: Map<String, AdditionalVendor>?) {
        val json = JSONObject()
        vendors?.values?.forEach { json.put(it.id.toString(), it.enabled) }
        getPreferences().edit { putString(ADDITIONAL_VENDORS_CONSENT, json.toString()) }
    }

    fun readAdditionalConsent(): Map<Int, Boolean> {
        val json = getPreferences().getString(ADDITIONAL_VENDORS_CONSENT, null)?.let { JSONObject(it) }
            ?: return emptyMap()
        return json.keys().asSequence().associate { it.toInt() to json.getBoolean(it) }
    }

    /**
     * The stored vendor consents by vendor id: character i of IABTCF_VendorConsents is id i + 1.
     */
    fun vendorConsentsMap(): Map<Int, Boolean> =
        getPreferences().getString(IabConsentKey.VendorConsents.key, null)
            ?.mapIndexed { index, c -> index + 1 to (c == '1') }
            ?.toMap() ?: emptyMap()

    private companion object {
        const val ADDITIONAL_VENDORS_CONSENT = "io.privonor_ADDITIONAL_VENDORS_CONSENT"
    }
}
