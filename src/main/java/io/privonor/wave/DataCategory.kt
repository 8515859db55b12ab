/*
 * Converts one GVL data category to and from JSON, using the keys "id", "name" and "description"
 * in both directions.
 */
package io.privonor.wave

import org.json.JSONObject

/**
 * A GVL data category, as a vendor's dataDeclaration names it.
 */
internal data class DataCategory(
    val id: Int,
    val name: String,
    val description: String
) : JsonWrapper<DataCategory>(DataCategory) {
    companion object : JsonConverter<DataCategory> {
        override fun toJson(value: DataCategory): JSONObject = JSONObject()
            .put("id", value.id)
            .put("name", value.name)
            .put("description", value.description)

        /**
         * A null object gives null. A missing or mistyped key throws JSONException.
         */
        override fun fromJson(json: JSONObject?): DataCategory? = json?.let {
            DataCategory(it.getInt("id"), it.getString("name"), it.getString("description"))
        }
    }
}
