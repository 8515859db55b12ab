/*
 * Holds one entry with an id, texts, illustration strings and two switches, and converts it to and
 * from a JSONObject through its companion, which is passed to JsonWrapper as the converter.
 * Equality and hashing cover the six constructor values only.
 */
package io.privonor.wave

import org.json.JSONArray
import org.json.JSONObject

class GvlDetailModel(
    val id: Int,
    val name: String,
    val description: String,
    val illustrations: List<String>,
    var enabled: Boolean,
    var legIntEnabled: Boolean,
) : JsonWrapper<GvlDetailModel>(Companion) {
    /**
     * Left out of equals, hashCode, toString and the JSON form, so a JSON round trip resets it to
     * false.
     */
    var legitimateInterestChanged: Boolean = false

    override fun toString(): String {
        return "GVLDetailModel(id=$id, name=$name, description=$description, illustrations=$illustrations, enabled=$enabled, legIntEnabled=$legIntEnabled)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GvlDetailModel) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (illustrations != other.illustrations) return false
        if (enabled != other.enabled) return false
        return legIntEnabled == other.legIntEnabled
    }

    override fun hashCode(): Int {
        // Starts from id and folds in each field as 31 * result + hash, counting true as 1 and
        // false as 0. For example, in the last step a result of 10 with legIntEnabled true gives
        // 311.
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + illustrations.hashCode()
        result = 31 * result + (if (enabled) 1 else 0)
        result = 31 * result + (if (legIntEnabled) 1 else 0)
        return result
    }

    companion object : JsonConverter<GvlDetailModel> {
        override fun toJson(value: GvlDetailModel) =
            JSONObject()
                .put("id", value.id)
                .put("name", value.name)
                .put("description", value.description)
                .put("illustrations", JSONArray().apply {
                    val list: Collection<Any?> = value.illustrations
                    for (item in list) {
                        // Nested wrappers are written as their JSON form
                        put(if (item is JsonWrapper<*>) item.toJSONObject() else item)
                    }
                })
                .put("enabled", value.enabled)
                .put("legIntEnabled", value.legIntEnabled)

        /**
         * A null json gives null. A missing id, name, description or illustrations throws
         * JSONException, and a non-string illustration fails the cast. Missing switches default to
         * enabled false and legIntEnabled true.
         */
        override fun fromJson(json: JSONObject?) = json?.run {
            GvlDetailModel(
                id = getInt("id"),
                name = getString("name"),
                description = getString("description"),
                illustrations = getJSONArray("illustrations").let { array ->
                    (0 until array.length()).asSequence().map { array.get(it) as String }.toList()
                },
                enabled = optBoolean("enabled", false),
                legIntEnabled = optBoolean("legIntEnabled", true)
            )
        }
    }
}
