package io.privonor.wave

import org.json.JSONObject

/**
 * An install-prompt template: its remote URL, the local file it was saved to and the parameters
 * appended to the file URL.
 */
internal data class TemplatePath(
    val url: String?,
    val path: String,
    val params: String
) : JsonWrapper<TemplatePath>(serializer) {

    companion object {
        val serializer = object : JsonConverter<TemplatePath> {
            override fun toJson(value: TemplatePath): JSONObject {
                val json = JSONObject()
                json.put("url", value.url)
                json.put("path", value.path)
                json.put("params", value.params)
                return json
            }

            // A null json gives null; a null url stores no key and comes back as null.
            override fun fromJson(json: JSONObject?): TemplatePath? = json?.let {
                TemplatePath(
                    url = if (it.has("url")) it.optString("url") else null,
                    path = it.optString("path"),
                    params = it.optString("params")
                )
            }
        }
    }
}
