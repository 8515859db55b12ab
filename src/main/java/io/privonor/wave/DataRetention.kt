package io.privonor.wave

import org.json.JSONObject

/**
 * Data class representing data retention settings.
 * Contains information about standard retention period and retention periods for various purposes.
 *
 * @property stdRetention Standard retention period.
 * @property purposes Map of specific retention periods for various purposes.
 * @property specialPurposes Map of retention periods for special purposes.
 */
internal data class DataRetention(
    val stdRetention: Int?,
    val purposes: Map<String, Int>?,
    val specialPurposes: Map<String, Int>?
) :
    JsonWrapper<DataRetention>(serializer) {
    companion object {
        /**
         * Serializer for converting [DataRetention] to and from JSON representation.
         * Handles the conversion of the standard retention period, purposes, and special purposes.
         */
        val serializer: JsonConverter<DataRetention> = object : JsonConverter<DataRetention> {
            /**
             * Converts a [DataRetention] object to its JSON representation.
             * @param value The [DataRetention] object to convert.
             * @return A [JSONObject] representing the [DataRetention] object.
             */
            override fun toJson(value: DataRetention) = JSONObject().apply {
                // Null fields are left out of the JSON rather than written as JSON null.
                value.stdRetention?.let { put("stdRetention", it) }
                value.purposes?.let { purpose ->
                    put("purposes", JSONObject(purpose))
                }
                value.specialPurposes?.let { specialPurpose ->
                    put("specialPurposes", JSONObject(specialPurpose))
                }
            }

            /**
             * Converts a JSON representation to a [DataRetention] object.
             * @param json The [JSONObject] to convert.
             * @return A [DataRetention] object, or `null` if [json] is `null`.
             */
            override fun fromJson(json: JSONObject?): DataRetention? {
                if (json == null) return null

                // optInt yields 0 when the key is absent, so a null stdRetention comes back as 0
                // after a round trip, not null.
                val stdRetention = json.optInt("stdRetention")

                // Every value must already be an Int. Any other stored type, such as a String,
                // throws ClassCastException. A missing or non-object "purposes" gives null.
                val purposes = json.optJSONObject("purposes")?.let { purposesJson ->
                    purposesJson.keys().asSequence().associateWith { purposesJson[it] as Int }
                }

                val specialPurposes = json.optJSONObject("specialPurposes")?.let { specialPurposesJson ->
                    specialPurposesJson.keys().asSequence().associateWith { specialPurposesJson[it] as Int }
                }

                return DataRetention(stdRetention, purposes, specialPurposes)
            }
        }
    }
}
