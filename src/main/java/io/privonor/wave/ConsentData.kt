package io.privonor.wave

import org.json.JSONObject

/**
 * The consent config file: the global vendor list, the Google and additional vendors and the
 * privacy-policy text of the first layer.
 */
internal data class ConsentData(
    val gvlModel: GvlModel,
    val googleVendors: Map<String, GoogleVendor>?,
    val additionalVendors: Map<String, AdditionalVendor>?,
    val privacyPolicyText: String?
) : JsonWrapper<ConsentData>(ConsentData) {
    companion object : JsonConverter<ConsentData> {
        override fun toJson(value: ConsentData): JSONObject = JSONObject().apply {
            put("gvl", value.gvlModel.toJSONObject())
            // GoogleVendor is no JsonWrapper, so its serializer writes each entry.
            value.googleVendors?.let { vendors ->
                put("googleVendors", JSONObject().apply {
                    vendors.forEach { (key, vendor) -> put(key, GoogleVendor.serializer.toJson(vendor)) }
                })
            }
            value.additionalVendors?.let { put("additionalVendors", JsonCollectionConverter.toJsonObject(it)) }
            value.privacyPolicyText?.let { put("privacyPolicyText", it) }
        }

        /**
         * "gvl" is required; an entry that does not parse fails the whole config.
         */
        override fun fromJson(json: JSONObject?): ConsentData? = json?.let {
            ConsentData(
                gvlModel = GvlModel.serializer.fromJson(it.getJSONObject("gvl"))!!,
                googleVendors = it.optJSONObject("googleVendors")?.let { vendors ->
                    vendors.keys().asSequence().associateWith { key ->
                        GoogleVendor.serializer.fromJson(vendors.getJSONObject(key))!!
                    }
                },
                additionalVendors = it.optJSONObject("additionalVendors")?.let { vendors ->
                    vendors.keys().asSequence().associateWith { key ->
                        AdditionalVendor.fromJson(vendors.getJSONObject(key))!!
                    }
                },
                privacyPolicyText = if (it.has("privacyPolicyText")) it.getString("privacyPolicyText") else null
            )
        }
    }
}
