/*
 * Maps a vendor entry between an org.json object and an immutable Kotlin record whose only mutable
 * parts are two consent flags and a toggle marker. The companion's converter is handed to the
 * JsonWrapper base, so parsing and serialising run through one shared object. fromJson reads each
 * key and builds the record, giving null on any failure, and toJson writes the same keys back.
 * Optional lists and nested objects are written only when present, so a parsed and re-serialised
 * vendor keeps the same key names.
 */
package io.privonor.wave

import org.json.JSONArray
import org.json.JSONObject

/**
 * Equality, hashCode and copy use only these constructor properties, so flipping enabled or
 * legIntEnabled changes a vendor's hash while it sits in a hash-based set or map.
 */
internal data class Vendor(
    val id: Int,
    val name: String,
    val purposes: List<Int>?,
    val legIntPurposes: List<Int>?,
    val flexiblePurposes: List<Int>?,
    val specialPurposes: List<Int>?,
    val features: List<Int>?,
    val specialFeatures: List<Int>?,
    val cookieMaxAgeSeconds: Int?,
    val usesCookies: Boolean,
    val cookieRefresh: Boolean,
    val usesNonCookieAccess: Boolean,
    val dataRetention: DataRetention?,
    val urls: List<VendorURL>,
    val dataDeclaration: List<Int>?,
    val deviceStorageDisclosureUrl: String?,
    var enabled: Boolean,
    var legIntEnabled: Boolean
) : JsonWrapper<Vendor>(serializer) {
    /**
     * Declared in the body, not the constructor, so it is left out of equals, copy and toJson and
     * always starts false on a parsed vendor.
     */
    var legitimateInterestToggled: Boolean = false

    companion object {
        /**
         * Exposes the converter to Java as a static field on Vendor, so no Companion accessor is
         * needed.
         */
        @JvmField
        val serializer = object: JsonConverter<Vendor> {

            override fun fromJson(json: JSONObject?): Vendor? {
                // A null input short-circuits to null before any key is read.
                if (json == null) return null
                try {
                    val id = json.getInt("id")
                    val name = json.getString("name")
                    // An absent key gives a null list rather than an empty one. A present array is
                    // walked by index from 0 to length minus 1, and each index goes through the
                    // given mapper, keeping array order, so [3, 1] yields two elements in that
                    // order.
                    val purposes = json.optJSONArray("purposes")?.let {
                        (0 until it.length())
                            .asSequence()
                            .map(JsonArrayIntAccessor(it))
                            .toList()
                    }
                    // Same index walk as purposes, with its own mapper. The six purpose and
                    // feature lists below differ only in key and mapper.
                    val legIntPurposes = json
                        .optJSONArray("legIntPurposes")
                        ?.let {
                            (0 until it.length())
                                .asSequence()
                                .map(JsonIntegerGetter(it))
                                .toList()
                        }
                    val flexiblePurposes = json
                        .optJSONArray("flexiblePurposes")
                        ?.let {
                            (0 until it.length())
                                .asSequence()
                                .map(JsonArrayIntMapper(it))
                                .toList()
                        }
                    val specialPurposes = json
                        .optJSONArray("specialPurposes")
                        ?.let {
                            (0 until it.length())
                                .asSequence()
                                .map(JsonArrayIntGetter(it))
                                .toList()
                        }
                    val features = json
                        .optJSONArray("features")
                        ?.let {
                            (0 until it.length())
                                .asSequence()
                                .map(JsonIntArrayGetter(it))
                                .toList()
                        }
                    val specialFeatures = json
                        .optJSONArray("specialFeatures")
                        ?.let {
                            (0 until it.length())
                                .asSequence()
                                .map(IntElementGetter(it))
                                .toList()
                        }
                    // org.json's optInt gives 0 for an absent or non-numeric value, so after
                    // parsing this field is never null and toJson always writes it back.
                    val cookieMaxAgeSeconds = json.optInt("cookieMaxAgeSeconds")
                    // These three booleans are required. getBoolean throws when the key is missing
                    // or not a boolean, and that lands in the catch below, so the whole vendor
                    // becomes null.
                    val usesCookies = json.getBoolean("usesCookies")
                    val cookieRefresh = json.getBoolean("cookieRefresh")
                    val usesNonCookieAccess = json.getBoolean("usesNonCookieAccess")
                    // Parsing is delegated to DataRetention's own converter, and the value stays
                    // null when the key is absent.
                    val dataRetention = json
                        .optJSONObject("dataRetention")
                        ?.let(DataRetention.serializer::fromJson)
                    // Required: a missing "urls" array throws and fails the whole vendor. Each
                    // entry needs langId and privacy, and legIntClaim falls back to null when
                    // absent.
                    val urls = json.getJSONArray("urls").let {
                        val list = mutableListOf<VendorURL>()
                        for (i in 0 until it.length()) {
                            val url = it.getJSONObject(i).let { u: JSONObject? ->
                                if (u == null) {
                                    null
                                } else {
                                    VendorURL(
                                        u.getString("langId"),
                                        u.getString("privacy"),
                                        u.optString("legIntClaim", null)
                                    )
                                }
                            }
                            if (url != null) {
                                list.add(url)
                            }
                        }
                        return@let list
                    }
                    val dataDeclaration = json
                        .optJSONArray("dataDeclaration")
                        ?.let {
                            (0 until it.length())
                                .asSequence()
                                .map(IntElementGetter(it))
                                .toList()
                        }
                    // Read with optString and no fallback, unlike legIntClaim above.
                    val deviceStorageDisclosureUrl = json.optString("deviceStorageDisclosureUrl")
                    // Defaults differ on purpose in the code: a vendor with no flags parses as
                    // disabled for consent but enabled for legitimate interest.
                    val enabled = json.optBoolean("enabled", false)
                    val legIntEnabled = json.optBoolean("legIntEnabled", true)

                    return Vendor(
                        id,
                        name,
                        purposes,
                        legIntPurposes,
                        flexiblePurposes,
                        specialPurposes,
                        features,
                        specialFeatures,
                        cookieMaxAgeSeconds,
                        usesCookies,
                        cookieRefresh,
                        usesNonCookieAccess,
                        dataRetention,
                        urls,
                        dataDeclaration,
                        deviceStorageDisclosureUrl,
                        enabled,
                        legIntEnabled
                    )
                } catch (e: Exception) {
                    // Any parse failure, from a missing required key to a wrong type, is printed
                    // and swallowed, so callers see null rather than an exception.
                    e.printStackTrace()
                }

                return null
            }

            // Builds a fresh object. The id, name, the three cookie booleans, urls and both
            // consent flags are always written, and nullable fields are written only when
            // non-null.
            override fun toJson(value: Vendor): JSONObject {
                return JSONObject().apply {
                    put("id", value.id)
                    put("name", value.name)
                    // Each element goes in as it is unless it is a JsonWrapper, in which case its
                    // nested object is written. Integer lists therefore come out as plain number
                    // arrays.
                    value.purposes?.let {
                        val array = JSONArray()
                        for (item: Any? in it) {
                            array.put(if (item is JsonWrapper<*>) item.toJSONObject() else item)
                        }
                        put("purposes", array)
                    }
                    value.legIntPurposes?.let {
                        val array = JSONArray()
                        for (item: Any? in it) {
                            array.put(if (item is JsonWrapper<*>) item.toJSONObject() else item)
                        }
                        put("legIntPurposes", array)
                    }
                    value.flexiblePurposes?.let {
                        val array = JSONArray()
                        for (item: Any? in it) {
                            array.put(if (item is JsonWrapper<*>) item.toJSONObject() else item)
                        }
                        put("flexiblePurposes", array)
                    }
                    value.specialPurposes?.let {
                        val array = JSONArray()
                        for (item: Any? in it) {
                            array.put(if (item is JsonWrapper<*>) item.toJSONObject() else item)
                        }
                        put("specialPurposes", array)
                    }
                    value.features?.let {
                        val array = JSONArray()
                        for (item: Any? in it) {
                            array.put(if (item is JsonWrapper<*>) item.toJSONObject() else item)
                        }
                        put("features", array)
                    }
                    value.specialFeatures?.let {
                        val array = JSONArray()
                        for (item: Any? in it) {
                            array.put(if (item is JsonWrapper<*>) item.toJSONObject() else item)
                        }
                        put("specialFeatures", array)
                    }
                    // After a fromJson round trip this is always non-null, so the key is written
                    // even when the source lacked it, with the value 0.
                    value.cookieMaxAgeSeconds?.let {
                        put("cookieMaxAgeSeconds", it)
                    }
                    put("usesCookies", value.usesCookies)
                    put("cookieRefresh", value.cookieRefresh)
                    put("usesNonCookieAccess", value.usesNonCookieAccess)
                    value.dataRetention?.let {
                        // Uses the retention object's own serialisation, mirroring the
                        // DataRetention converter used in fromJson.
                        put("dataRetention", it.toJSONObject())
                    }
                    put(
                        "urls",
                        JSONArray().apply {
                            // Each url writes itself through toJSONObject, so urls is always
                            // present, even if it is empty.
                            for(url in value.urls) {
                                put(url.toJSONObject())
                            }
                        }
                    )
                    value.dataDeclaration?.let {
                        val array = JSONArray()
                        for (item: Any? in it) {
                            array.put(if (item is JsonWrapper<*>) item.toJSONObject() else item)
                        }
                        put("dataDeclaration", array)
                    }
                    // Skipped only when null. A value parsed by fromJson is written back.
                    value.deviceStorageDisclosureUrl?.let {
                        put("deviceStorageDisclosureUrl", it)
                    }
                    // Written last, so the current mutable flag values are captured at the moment
                    // toJson is called.
                    put("enabled", value.enabled)
                    put("legIntEnabled", value.legIntEnabled)
                }
            }
        }
    }
}
