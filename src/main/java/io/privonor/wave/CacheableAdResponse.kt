/*
 * Holds one cached ad for a placement and request, with when it was created and which media was
 * selected, and converts it to and from a JSONObject. The response is encoded to bytes through
 * RequestAdResponse.ADAPTER, and those bytes are stored inside the JSON as a string. isExpired
 * compares the time since createdAt with the bid's expiry. On load, a vastModel that fails to
 * parse is reported and left null, while the rest of the entry is still returned.
 */
package io.privonor.wave

import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import org.json.JSONObject
import kotlin.text.Charsets

internal data class CacheableAdResponse(
    val placementId: String,
    val requestId: String,
    val adResponse: RequestAdResponse,
    val createdAt: Long,
    var selectedMediaUrl: String? = null,
    var selectedMediaFilePath: String? = null,
    var vastModel: MediaModel? = null,
) : JsonWrapper<CacheableAdResponse>(CacheableAdResponse.jsonAdapter) {

    /**
     * The bid's exp is taken as seconds: exp 300 becomes 300000 ms, so the ad is expired once more
     * than 300000 ms have passed since createdAt. A null, zero or negative exp means the ad never
     * expires.
     */
    fun isExpired(): Boolean {
            val expired = (adResponse.bid_response.exp ?: 0) * 1000
            return if (expired > 0) {
                System.currentTimeMillis() - createdAt > expired
            } else false
        }

    companion object {

        val jsonAdapter: JsonConverter<CacheableAdResponse> = object : JsonConverter<CacheableAdResponse> {
            override fun toJson(value: CacheableAdResponse): JSONObject {
                val requestAdResponse = RequestAdResponse
                    .ADAPTER
                    .encode(value.adResponse)
                val json = JSONObject()
                // ISO-8859-1 maps each byte 0–255 to exactly one char, so the toByteArray call in
                // fromJson gets back the same bytes. A multi-byte charset such as UTF-8 could
                // change arbitrary binary data.
                json.put("adResponse", String(requestAdResponse, Charsets.ISO_8859_1))
                json.put("placementId", value.placementId)
                json.put("requestId", value.requestId)
                json.put("createdAt", value.createdAt)
                // Null values store no key, and fromJson reads a missing key back as null.
                json.put("selectedMediaUrl", value.selectedMediaUrl)
                json.put("selectedMediaFilePath", value.selectedMediaFilePath)
                json.put("vastModel", value.vastModel?.toJSONObject())
                return json
            }

            override fun fromJson(json: JSONObject?): CacheableAdResponse? {
                if (json == null) return null
                val requestAdResponse = RequestAdResponse
                    .ADAPTER
                    .decode(json.getString("adResponse").toByteArray(Charsets.ISO_8859_1))
                return CacheableAdResponse(
                    placementId = json.getString("placementId"),
                    requestId = json.getString("requestId"),
                    adResponse = requestAdResponse,
                    createdAt = json.getLong("createdAt"),
                    selectedMediaUrl = json.optString("selectedMediaUrl", null),
                    selectedMediaFilePath = json.optString("selectedMediaFilePath", null)
                ).apply {
                    // Any exception from parsing vastModel ends up here. It is reported to
                    // sentryReporter only once the SDK is initialized, and vastModel stays null
                    // instead of the whole entry being lost.
                    vastModel = try {
                        MediaModel.jsonAdapter.fromJson(json.optJSONObject("vastModel"))
                    } catch (e: Exception) {
                        Logger.logWarning("tryOptional WARNING", e)
                        if (SdkHolder.isInitialized()) {
                            SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
                        } else {
                            Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
                        }
                        null
                    }
                }
            }

        }
    }
}
