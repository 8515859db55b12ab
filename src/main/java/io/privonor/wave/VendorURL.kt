/*
 * Holds a vendor's privacy URL for one langId, plus an optional legIntClaim, and converts it to
 * and from a JSONObject.
 */
package io.privonor.wave

import org.json.JSONObject

internal data class VendorURL(
    val langId: String,
    val privacy: String,
    val legIntClaim: String?
) : JsonWrapper<VendorURL>(VendorURL.jsonAdapter) {
    companion object {
        val jsonAdapter: JsonConverter<VendorURL> = object : JsonConverter<VendorURL> {
            override fun toJson(value: VendorURL): JSONObject {
                val json = JSONObject()
                json.put("langId", value.langId)
                json.put("privacy", value.privacy)
                // legIntClaim is written only when present, and fromJson reads a missing key back
                // as null.
                value.legIntClaim?.let { json.put("legIntClaim", it) }
                return json
            }

            override fun fromJson(json: JSONObject?): VendorURL? {
                if(json == null) return null
                // getString throws JSONException when langId or privacy is missing.
                return VendorURL(
                    langId = json.getString("langId"),
                    privacy = json.getString("privacy"),
                    legIntClaim = json.optString("legIntClaim", null),
                )
            }

        }
    }
}
