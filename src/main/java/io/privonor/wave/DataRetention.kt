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
             * @param item The [DataRetention] object to convert.
             * @return A [JSONObject] representing the [DataRetention] object.
             */
            override fun toJson(item: DataRetention) = JSONObject().apply {
                // Null fields are left out of the JSON rather than written as JSON null.
                item.stdRetention?.let { put("stdRetention", it) }
                item.purposes?.let { purpose ->
                    put("purposes", JSONObject(purpose))
                }
                item.specialPurposes?.let { specialPurpose ->
                    put("specialPurposes", JSONObject(specialPurpose))
                }
            }

            /**
             * Converts a JSON representation to a [DataRetention] object.
             * @param item The [JSONObject] to convert.
             * @return A [DataRetention] object, or `null` if [item] is `null`.
             */
            override fun fromJson(item: JSONObject?): DataRetention? {
                if (item == null) return null

                // optInt yields 0 when the key is absent, so a null stdRetention comes back as 0
                // after a round trip, not null.
                val stdRetention = item.optInt("stdRetention")

                // Every value must already be an Int. Any other stored type, such as a String,
                // throws ClassCastException. A missing or non-object "purposes" gives null.
                val purposes = item.optJSONObject("purposes")?.let { json ->
                    json.keys().asSequence().associateWith { json[it] as Int }
                }

                val specialPurposes = item.optJSONObject("specialPurposes")?.let { json ->
                    json.keys().asSequence().associateWith { json[it] as Int }
                }

                return DataRetention(stdRetention, purposes, specialPurposes)
            }
        }
    }
}
