/*
 * Base class that serializes itself through the given converter, assuming the subclass instance is
 * of type T.
 */
package io.privonor.wave

import org.json.JSONException
import org.json.JSONObject

open class JsonWrapper<T>(private val adapter: JsonConverter<T>) {

    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
        return adapter.toJson(this as T)
    }

    fun toJSONString(): String {
        return adapter.toJson(this as T).toString()
    }
}
