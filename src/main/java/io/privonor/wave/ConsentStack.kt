/*
 * Holds one consent stack (numeric id, name, description, purpose ids and optional special-feature
 * ids) and converts it to and from org.json objects through the companion serializer, which is
 * handed to JsonWrapper's constructor. toJson writes the scalar fields, then the id lists as JSON
 * arrays. fromJson reads them back with the same keys.
 */
package io.privonor.wave

import org.json.JSONArray
import org.json.JSONObject

data class ConsentStack(
    val id: Int,
    val purposes: List<Int>,
    val specialFeatures: List<Int>?,
    val name: String,
    val description: String
) : JsonWrapper<ConsentStack>(serializer) {

    override fun toString(): String =
        "Stack(id=$id, purposes=$purposes, specialFeatures=$specialFeatures, name=$name, description=$description)"

    companion object {
        /**
         * Must use the same keys as fromJson, or a round trip loses fields.
         */
        val serializer = object : JsonConverter<ConsentStack> {
            override fun toJson(value: ConsentStack): JSONObject = JSONObject().apply {
                put("id", value.id)
                put("name", value.name)
                put("description", value.description)
                put("purposes", JSONArray().apply {
                    value.purposes.forEach { item ->
                        val element: Any = item
                        // Purpose ids are Int, so the JsonWrapper check is false and each id is
                        // put as a plain number.
                        put(if (element is JsonWrapper<*>) element.toJSONObject() else element)
                    }
                })
                // A null specialFeatures list omits the key entirely. fromJson then reads it back
                // as null through optJSONArray, not as an empty list.
                value.specialFeatures?.also { features ->
                    put("specialFeatures", JSONArray().apply {
                        features.forEach { item ->
                            val element: Any = item
                            put(if (element is JsonWrapper<*>) element.toJSONObject() else element)
                        }
                    })
                }
            }

            // Null input gives null. A missing id, name, description or purposes key makes getInt,
            // getString or getJSONArray throw JSONException, while a missing specialFeatures key
            // just yields null.
            override fun fromJson(json: JSONObject?): ConsentStack? = json?.let { jsonObj ->
                ConsentStack(
                    id = jsonObj.getInt("id"),
                    name = jsonObj.getString("name"),
                    description = jsonObj.getString("description"),
                    purposes = jsonObj.getJSONArray("purposes").let { array ->
                        (0 until array.length()).asSequence().map { array.getInt(it) }.toList()
                    },
                    specialFeatures = jsonObj.optJSONArray("specialFeatures")?.let { array ->
                        (0 until array.length()).asSequence().map { array.getInt(it) }.toList()
                    }
                )
            }
        }
    }
}
