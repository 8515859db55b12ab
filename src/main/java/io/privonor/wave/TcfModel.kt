/*
 * Holds a TCF protobuf message with optional parsed ConsentData and raw config text, compared by
 * value over all three fields. Its companion converts it to and from JSON. The TCF message is
 * stored as its encoded bytes inside a string, and at most one of the two config forms is written.
 */
package io.privonor.wave

import io.privonor.wave.api.config.service.v1.TCF
import org.json.JSONObject
import kotlin.text.Charsets

internal class TcfModel(
    val tcf: TCF,
    var tcfConfig: ConsentData?,
    var rawConfig: String?,
) : JsonWrapper<TcfModel>(TcfModel.Companion) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TcfModel) return false

            if (tcf != other.tcf) return false
            // Each nullable field matches only when both sides are null or equal, which agrees
            // with hashCode below, where a null field adds 0.
            if (tcfConfig != null) {
                if (tcfConfig != other.tcfConfig) return false
            } else if (other.tcfConfig != null) {
                return false
            }
            if (rawConfig != null) {
                if (rawConfig != other.rawConfig) return false
            } else if (other.rawConfig != null) {
                return false
            }

            return true
        }

        override fun hashCode(): Int {
            var result = tcf.hashCode()
            result = 31 * result + (tcfConfig?.hashCode() ?: 0)
            result = 31 * result + (rawConfig?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "TCFModel(tcf=$tcf, tcfConfig=$tcfConfig, rawConfig=$rawConfig)"
        }

        companion object : JsonConverter<TcfModel> {
            override fun toJson(value: TcfModel) = value.run {
                val json = JSONObject()
                // ISO-8859-1 maps every byte 0–255 to one character and back, so fromJson recovers
                // the exact encoded bytes.
                json.put("tcf", TCF.ADAPTER.encode(tcf).toString(Charsets.ISO_8859_1))
                // tcfConfig wins; rawConfig is written only when tcfConfig is null.
                tcfConfig?.let {
                    json.put("tcfConfig", it.toJSONObject())
                } ?: rawConfig?.also {
                    json.put("rawConfig", it)
                }
                json
            }

            /**
             * rawConfig always comes back null; a stored raw string is parsed into tcfConfig
             * instead.
             */
            override fun fromJson(json: JSONObject?): TcfModel? = json?.run {
                TcfModel(
                    tcf = TCF.ADAPTER.decode(
                        getString("tcf").toByteArray(Charsets.ISO_8859_1)
                    ),
                    tcfConfig = optJSONObject("tcfConfig")?.let { ConsentData.fromJson(it) }
                        ?: optString("rawConfig")?.let { ConsentData.fromJson(it) },
                    rawConfig = null,
                )
            }
        }
    }
