/*
 * Holds a vendor list: three version numbers, an update time, and keyed maps of purposes,
 * features, stacks, data categories and vendors. It also converts the list to and from org.json
 * objects. The companion serializer is passed to the JsonWrapper base. toJson writes lastUpdated
 * as epoch milliseconds and leaves out null optional maps. fromJson accepts either that number or
 * a UTC timestamp string.
 */
package io.privonor.wave

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class GvlModel(
	val gvlSpecificationVersion: Int,
	val vendorListVersion: Int,
	val tcfPolicyVersion: Int,
	val lastUpdated: Date,
	val purposes: Map<String, GvlDetailModel>,
	val specialPurposes: Map<String, GvlDetailModel>?,
	val features: Map<String, GvlDetailModel>?,
	val specialFeatures: Map<String, GvlDetailModel>?,
	val stacks: Map<String, ConsentStack>,
	val dataCategories: Map<String, DataCategory>?,
	val vendors: Map<String, Vendor>,
) : JsonWrapper<GvlModel>(GvlModel.serializer) {

	/**
	 * Compares all eleven fields. Nullable maps count as equal when both are null, and map
	 * equality depends on the value types' own equals.
	 */
	override fun equals(other: Any?): Boolean {
		return when {
			this === other -> true
			other !is GvlModel -> false
			gvlSpecificationVersion != other.gvlSpecificationVersion -> false
			vendorListVersion != other.vendorListVersion -> false
			tcfPolicyVersion != other.tcfPolicyVersion -> false
			lastUpdated != other.lastUpdated -> false
			purposes != other.purposes -> false
			specialPurposes != other.specialPurposes -> false
			features != other.features -> false
			specialFeatures != other.specialFeatures -> false
			stacks != other.stacks -> false
			dataCategories != other.dataCategories -> false
			vendors != other.vendors -> false
			else -> true
		}
	}

	/**
	 * Folds the same fields as equals with the usual multiply-by-31 step, with a null map adding
	 * 0, so equal models hash alike. Int overflow simply wraps.
	 */
	override fun hashCode(): Int {
		var result = gvlSpecificationVersion
		result = 31 * result + vendorListVersion
		result = 31 * result + tcfPolicyVersion
		result = 31 * result + lastUpdated.hashCode()
		result = 31 * result + purposes.hashCode()
		result = 31 * result + (specialPurposes?.hashCode() ?: 0)
		result = 31 * result + (features?.hashCode() ?: 0)
		result = 31 * result + (specialFeatures?.hashCode() ?: 0)
		result = 31 * result + stacks.hashCode()
		result = 31 * result + (dataCategories?.hashCode() ?: 0)
		result = 31 * result + vendors.hashCode()
		return result
	}

	override fun toString(): String {
		return "GVLModel(gvlSpecificationVersion=$gvlSpecificationVersion, vendorListVersion=$vendorListVersion, tcfPolicyVersion=$tcfPolicyVersion, lastUpdated=$lastUpdated, purposes=$purposes, specialPurposes=$specialPurposes, features=$features, specialFeatures=$specialFeatures, stacks=$stacks, dataCategories=$dataCategories, vendors=$vendors)"
	}

	companion object {
		@JvmField
		internal val serializer: JsonConverter<GvlModel> = object : JsonConverter<GvlModel> {
			override fun toJson(value: GvlModel): JSONObject = JSONObject().apply {
				put("gvlSpecificationVersion", value.gvlSpecificationVersion)
				put("vendorListVersion", value.vendorListVersion)
				put("tcfPolicyVersion", value.tcfPolicyVersion)
				// Written as a Long of epoch milliseconds, which is the form fromJson's Long
				// branch reads.
				put("lastUpdated", value.lastUpdated.time)
				put("purposes", JsonCollectionConverter.toJsonObject(value.purposes))

				// A null optional map is left out of the object, not written as null. fromJson
				// reads it back with optJSONObject, which gives null for the absent key.
				value.specialPurposes?.let {
					put("specialPurposes", JsonCollectionConverter.toJsonObject(it))
				}

				value.features?.let {
					put("features", JsonCollectionConverter.toJsonObject(it))
				}

				value.specialFeatures?.let {
					put("specialFeatures", JsonCollectionConverter.toJsonObject(it))
				}

				put("stacks", JsonCollectionConverter.toJsonObject(value.stacks))

				value.dataCategories?.let {
					put("dataCategories", JsonCollectionConverter.toJsonObject(it))
				}

				put("vendors", JsonCollectionConverter.toJsonObject(value.vendors))
			}

			// A null input returns null. A missing required key or a wrongly typed value throws
			// JSONException from the get* calls.
			override fun fromJson(json: JSONObject?): GvlModel? = if (json == null) {
				null
			} else {
				// A String must match the pattern with a literal Z and is read as UTC. A Long is
				// taken as epoch milliseconds. Any other type, or an absent key, falls back to the
				// current time.
				val lastUpdated = when (val last = json.opt("lastUpdated")) {
					is String -> {
						val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
							this.timeZone = TimeZone.getTimeZone("UTC")
						}
						// SimpleDateFormat.parse throws ParseException, not JSONException, for
						// text that does not start with the pattern.
						sdf.parse(last)!!
					}

					is Long -> {
						Date(last.toLong())
					}

					else -> {
						Date()
					}
				}
				// Required maps use getJSONObject and throw when they are absent. Optional maps
				// become null.
				GvlModel(
					gvlSpecificationVersion = json.getInt("gvlSpecificationVersion"),
					vendorListVersion = json.getInt("vendorListVersion"),
					tcfPolicyVersion = json.getInt("tcfPolicyVersion"),
					lastUpdated = lastUpdated,
					purposes = json.getJSONObject("purposes").toMap(::parseDetail),
					specialPurposes = json.optJSONObject("specialPurposes")?.toMap(::parseDetail),
					features = json.optJSONObject("features")?.toMap(::parseDetail),
					specialFeatures = json.optJSONObject("specialFeatures")?.toMap(::parseDetail),
					stacks = json.getJSONObject("stacks").toMap(::parseStack),
					dataCategories = json.optJSONObject("dataCategories")?.toMap(::parseDataCategory),
					vendors = json.getJSONObject("vendors").toMap { Vendor.serializer.fromJson(it) }
				)
			}

		}

		// Parses every entry of the object, failing on the first value that cannot be parsed
		private inline fun <T : Any> JSONObject.toMap(parse: (JSONObject?) -> T?): Map<String, T> {
			// LinkedHashMap keeps the keys in the order the JSON object iterates them.
			val map = LinkedHashMap<String, T>()
			val keys = keys()
			while (keys.hasNext()) {
				val key = keys.next()
				// getJSONObject throws if a value is not an object, so parse always gets a
				// non-null object here. A null returned by parse is turned into a JSONException
				// that names the key.
				val value = parse(getJSONObject(key))
					?: throw JSONException("map key $key was unable to parse value")
				map[key] = value
			}
			return map
		}

		/**
		 * illustrations is required even when it is empty. When absent, enabled defaults to false
		 * and legIntEnabled to true.
		 */
		private fun parseDetail(json: JSONObject?): GvlDetailModel? = json?.let {
			GvlDetailModel(
				it.getInt("id"),
				it.getString("name"),
				it.getString("description"),
				it.getJSONArray("illustrations").let { array: JSONArray ->
					(0 until array.length()).asSequence().map { index -> array.getString(index) }.toList()
				},
				it.optBoolean("enabled", false),
				it.optBoolean("legIntEnabled", true),
			)
		}

		/**
		 * purposes is required. An absent specialFeatures array stays null, which is different
		 * from an empty list. Values reach ConsentStack in the order id, purposes,
		 * specialFeatures, name, description.
		 */
		private fun parseStack(json: JSONObject?): ConsentStack? = json?.let {
			val id = it.getInt("id")
			val name = it.getString("name")
			val description = it.getString("description")
			val purposes = it.getJSONArray("purposes").let { array: JSONArray ->
				(0 until array.length()).asSequence().map { index -> array.getInt(index) }.toList()
			}
			val specialFeatures = it.optJSONArray("specialFeatures")?.let { array: JSONArray ->
				(0 until array.length()).asSequence().map { index -> array.getInt(index) }.toList()
			}
			ConsentStack(id, purposes, specialFeatures, name, description)
		}

		/**
		 * id, name and description are all required.
		 */
		private fun parseDataCategory(json: JSONObject?): DataCategory? = json?.let {
			DataCategory(
				it.getInt("id"),
				it.getString("name"),
				it.getString("description"),
			)
		}

	}
}
