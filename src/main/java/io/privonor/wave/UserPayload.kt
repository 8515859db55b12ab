/*
 * Holds the user fields sent as JSON: the id is taken from the AdInfoProvider at construction, and
 * the username is always empty. Serialization only goes one way.
 */
package io.privonor.wave

import org.json.JSONException
import org.json.JSONObject

internal class UserPayload(adInfoProvider: AdInfoProvider) : JsonWrapper<UserPayload>(serializer) {
    val userId: String = adInfoProvider.userId
    val userName: String = ""
    val extras: MutableMap<String, String> = HashMap()

    companion object {

        val serializer = object : JsonConverter<UserPayload> {
            override fun toJson(value: UserPayload): JSONObject {
                return JSONObject()
                    .put("id", value.userId)
                    .put("username", value.userName)
                    .apply {
                        // Extras are written after id and username, so an extra keyed "id"
                        // replaces the provider's id.
                        value.extras.forEach {
                            this.put(it.key, it.value)
                        }
                    }
            }

            override fun fromJson(json: JSONObject?): UserPayload {
                throw JSONException("Unsupported")
            }
        }
    }
}
