/*
 * Holds one vendor entry and converts it to and from a JSON object through the shared serializer.
 * A missing partner id is stored as null.
 */
package io.privonor.wave

import org.json.JSONObject

data class GoogleVendor(
    val id: Int,
    val name: String,
    val pp: String,
    val otherPartnerId: Int?,
    var enabled: Boolean
) {
    companion object {
        @JvmField
        val serializer: JsonConverter<GoogleVendor> = object : JsonConverter<GoogleVendor> {
            override fun toJson(value: GoogleVendor): JSONObject {
                return JSONObject().apply {
                    put("id", value.id)
                    put("name", value.name)
                    put("pp", value.pp)
                    // With org.json, putting a null value removes the key, so a null partner id is
                    // left out. On reading, it then comes back as -1, which becomes null.
                    put("otherPartnerId", value.otherPartnerId)
                    put("enabled", value.enabled)
                }
            }

            override fun fromJson(json: JSONObject?): GoogleVendor? {
                return json?.let {
                    // -1 marks a missing partner id
                    val optPartnerId = it.optInt("otherPartnerId", -1)
                    GoogleVendor(
                        id = it.getInt("id"),
                        name = it.getString("name"),
                        pp = it.getString("pp"),
                        otherPartnerId = if (optPartnerId != -1) optPartnerId else null,
                        enabled = it.optBoolean("enabled", false)
                    )
                }
            }
        }
    }
}
