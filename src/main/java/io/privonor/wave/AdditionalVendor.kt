/*
 * Holds a vendor entry with an id, name, pp, a mutable enabled flag and a Google flag, and
 * converts it to and from JSONObject through its companion JsonConverter. toJson writes all five
 * fields under keys of the same names, and fromJson reads them back.
 */
package io.privonor.wave

import org.json.JSONObject

data class AdditionalVendor(
    val id: Int,
    val name: String,
    val pp: String,
    var enabled: Boolean,
    val isGoogle: Boolean,
) : JsonWrapper<AdditionalVendor>(AdditionalVendor) {
    companion object : JsonConverter<AdditionalVendor> {
        override fun toJson(value: AdditionalVendor): JSONObject {
            return JSONObject().also { json ->
                json.put("id", value.id)
                json.put("name", value.name)
                json.put("pp", value.pp)
                json.put("enabled", value.enabled)
                json.put("isGoogle", value.isGoogle)
            }
        }

        /**
         * Null input gives null. id, name and pp are required, and getInt and getString throw
         * JSONException when they are missing. Both flags default to false, so
         * {"id":3,"name":"A","pp":"x"} reads back disabled and not Google.
         */
        override fun fromJson(json: JSONObject?): AdditionalVendor? {
            json ?: return null
            val id = json.getInt("id")
            val name = json.getString("name")
            val pp = json.getString("pp")
            val enabled = json.optBoolean("enabled", false)
            val isGoogle = json.optBoolean("isGoogle", false)
            return AdditionalVendor(id, name, pp, enabled, isGoogle)
        }
    }
}
