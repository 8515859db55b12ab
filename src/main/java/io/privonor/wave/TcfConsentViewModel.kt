/*
 * Loads a stored TCF model on a background thread, sets the enabled flags of purposes, special
 * features and vendors from the stored consent string and the Google additional-consent
 * preference, and publishes the model through an atomic reference. It also builds the privacy
 * text: placeholders are filled in, Markdown links become clickable spans, and the result is
 * posted as LiveData. UI code then reads the model to build toggle items, changes single or all
 * toggles, and receives link clicks, partner views and similar actions as events. A localized
 * resource context is kept when the model names a configuration language.
 */
package io.privonor.wave

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.text.SpannableString
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.Base64
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * A ViewModel which holds the parsed TcfModel and produces FlexibleItem's from it
 * @see TcfModel
 */
internal class TcfConsentViewModel(
	app: Application,
	private val executor: ExecutorManager,
	private val tcfRepository: ConsentManager
) : AndroidViewModel(app) {

	/**
	 * Written by applyModel on the executor thread and read from the main thread, hence the atomic
	 * reference; null until a model has been applied.
	 */
	private val tcfModelRef = AtomicReference<TcfModel?>()
	/**
	 * Set only when the model carries a configuration language, and cleared in onCleared.
	 */
	private var resourceContext: Context? = null
	private val initialized = AtomicBoolean(false)

	private val privacyText = MutableLiveData<SpannableString?>()
	internal val privacyTextData: LiveData<SpannableString?> = privacyText
	private val urlEvents = EventLiveData<String?>()
	internal val urlEventsData: LiveData<String?> = urlEvents
	internal val viewPartnersEvents = EventLiveData<String?>()
	internal val viewPartnersEventsData: LiveData<String?> = viewPartnersEvents
	internal val learnMoreEvents = EventLiveData<String?>()
	internal val learnMoreEventsData: LiveData<String?> = learnMoreEvents
	internal val dataCategoryEvents = EventLiveData<Map<String, DataCategory>?>()
	internal val dataCategoryEventsData: LiveData<Map<String, DataCategory>?> =
		dataCategoryEvents

	/**
	 * Must be assigned before createItems runs, since each created item receives enableAll and
	 * reading an unassigned lateinit throws.
	 */
	internal lateinit var enableAll: SwitchGroup
	internal lateinit var enableAllPartners: SwitchGroup

	internal val tcfModel: TcfModel?
		get() = this.tcfModelRef.get()

	/**
	 * Check if a consent string is stored
	 *
	 * @return true if a non-empty consent string is stored
	 */
	fun hasConsentString(): Boolean {
		val consentString = tcfRepository.pref.tcString
		return !(consentString.isNullOrEmpty())
	}

	/**
	 * True only when every purpose, special feature and selection is enabled; a missing map counts
	 * as accepted, but a missing model or GVL counts as not accepted.
	 */
	internal fun isAllAccepted(): Boolean {
		val gvlModel = tcfModel?.tcfConfig?.gvlModel ?: return false
		return (gvlModel.purposes?.values?.all { it.enabled } ?: true &&
				(gvlModel.specialFeatures?.values?.all { it.enabled } ?: true) &&
				isAllSelectionsAccepted())
	}

	fun isAllSelectionsAccepted(): Boolean {
		val tcfConfig = tcfModel?.tcfConfig ?: return false
		return (tcfConfig.additionalVendors?.values?.all { it.enabled } ?: true &&
				tcfConfig.gvlModel?.vendors?.values?.all { it.enabled } ?: true &&
				tcfConfig.googleVendors?.values?.all { it.enabled } ?: true)
	}

	/**
	 * Returns early once a model has been stored; otherwise applyModel runs on a new thread and
	 * its results arrive through tcfModelRef and postValue.
	 */
	fun updateModelInBackground() {
		if (tcfModel != null) return
		executor.runOnNewThread { applyModel() }
	}

	override fun onCleared() {
		resourceContext = null
		super.onCleared()
	}

	/**
	 * Applies the stored consents and selections to the respective toggles
	 * and builds the privacy text from [TcfModel]
	 */
	private fun applyModel() {
		// Without a stored model nothing is published and the method stops.
		val tcfModel = tcfRepository.readTcfModel() ?: return
		var processedText: SpannableString? = null

		//Preparing toggles - check if Legitimate interest can be toggled
		tcfModel.tcfConfig?.gvlModel?.vendors?.values?.forEach { v ->
			v.legIntEnabled = !v.legIntPurposes.isNullOrEmpty()
		}
		tcfModel.tcfConfig?.gvlModel?.purposes?.values?.forEach { p ->
			p.legIntEnabled = !(tcfModel.tcfConfig?.gvlModel?.vendors?.filterValues {
				it.legIntPurposes?.contains(p.id) == true
			}.isNullOrEmpty())
		}
		val consentString = tcfRepository.pref.tcString
		// Without a stored consent string the decoding steps below are skipped, and the enabled
		// flags stay as read from the repository.
		if (!consentString.isNullOrEmpty()) {
			val decodedConsent: DecodedConsent
			val decodeMode: Set<DecodeMode> = EnumSet.noneOf(
				DecodeMode::class.java
			)
			// Segments are dot-separated; the first is the core segment, and the rest go to the
			// version 2 decoder.
			val consentSegments = consentString.split(".").dropLastWhile { it.isEmpty() }
			val consentCoreString = consentSegments[0]
			// Invalid Base64 throws here, before the model is stored, so tcfModel stays null.
			val bitReader = BitReader(Base64.getUrlDecoder().decode(consentCoreString))
			val tcfVersion = bitReader.readSixBitField(ConsentField.CORE_VERSION)
			// The six-bit version field picks the decoder; any value other than 1 or 2 throws, so
			// the model is not stored.
			decodedConsent = when (tcfVersion.toInt()) {
				1 -> {
					SingleSegmentConsent(bitReader)
				}
				2 -> {
					val rangesConsent = if (consentSegments.size > 1) {
						val rangeReaders =
							Array(consentSegments.size - 1) { index ->
								BitReader(
									Base64.getUrlDecoder().decode(
										consentSegments[index + 1]
									)
								)
							}
						MultiSegmentConsent(bitReader, rangeReaders)
					} else {
						MultiSegmentConsent(bitReader, emptyArray())
					}
					if (!decodeMode.contains(DecodeMode.LAZY)) {
						rangesConsent.hashCode() // called for its side effect unless lazy decoding is requested
					}
					rangesConsent
				}
				else -> {
					throw InvalidFieldException("Version " + tcfVersion.toInt() + "is unsupported yet")
				}
			}
			val additionalConsent: Map<Int, Boolean> =
				tcfRepository.pref.readAdditionalConsent()
			// Each purpose is enabled only if its id appears among the decoded purpose consents;
			// the same pattern follows for special features, purpose transparency, vendor consent
			// and vendor legitimate interest.
			tcfModel.tcfConfig?.gvlModel?.purposes?.values?.forEach { p ->
				p.enabled =
					decodedConsent.purposesConsent().firstOrNull { it == p.id } != null
			}
			tcfModel.tcfConfig?.gvlModel?.specialFeatures?.values?.forEach { p ->
				p.enabled =
					decodedConsent.specialFeatureOptIns()
						.firstOrNull { it == p.id } != null
			}
			// Overwrites the legitimate-interest defaults set above with the decoded transparency
			// bits.
			tcfModel.tcfConfig?.gvlModel?.purposes?.values?.forEach { p ->
				p.legIntEnabled = decodedConsent.purposesLITransparency()
					.firstOrNull { it == p.id } != null
			}

			tcfModel.tcfConfig?.gvlModel?.vendors?.values?.forEach { v ->
				v.enabled = decodedConsent.vendorConsent().firstOrNull { it == v.id } != null
			}
			tcfModel.tcfConfig?.gvlModel?.vendors?.values?.forEach { v ->
				v.legIntEnabled =
					decodedConsent.vendorLegitimateInterest()
						.firstOrNull { it == v.id } != null
			}
			// Additional vendors come from a separate preference map; an id missing from it counts
			// as not consented.
			tcfModel.tcfConfig?.additionalVendors?.values?.forEach { a ->
				a.enabled = additionalConsent[a.id] == true
			}
		}
		//Google Additional consent
		val googleConsent =
			tcfRepository.pref.getPreferences()
				.getString(IabConsentKey.GoogleAdditionalConsent.key, null)
		if (!googleConsent.isNullOrEmpty()) {
			// The value is split on "~" and each part on "."; ids in the part at index 1 are
			// enabled and ids in every other part are disabled. For "2~1.35", vendor 2 is disabled
			// and vendors 1 and 35 are enabled; non-numeric pieces are skipped.
			googleConsent.split("~").forEachIndexed { index, s ->
				s.split(".").forEach { id ->
					val intId = id.toIntOrNull() ?: return@forEach
					tcfModel.tcfConfig?.googleVendors?.get(intId.toString())?.enabled = index == 1
				}
			}
		}

		// Stored before the privacy text is built, so tcfModel is already visible when privacyText
		// is posted.
		tcfModelRef.set(tcfModel)
		tcfModel.tcf.config_language?.let { lang ->
			val config =
				Configuration(getApplication<Application>().resources.configuration)
			config.setLocale(Locale(lang))
			// Held until the view model is cleared; without it getLocalizedString falls back to the
			// application resources.
			resourceContext = getApplication<Application>().createConfigurationContext(
				config
			)
		}
		tcfModel.tcfConfig?.privacyPolicyText?.let { s ->
			if (s.isNotEmpty()) {
				// The partner count sums additional and GVL vendors, e.g. 3 and 10 give "13" for
				// {partners-number}.
				val additionalVendors = tcfModel.tcfConfig?.additionalVendors?.size ?: 0
				val gvlVendors = tcfModel.tcfConfig?.gvlModel?.vendors?.size ?: 0

				val replaceNumber = s.replace(
					"{partners-number}",
					(additionalVendors + gvlVendors).toString()
				)

				// With no publisher URL, the {publisher-pp-url} placeholder stays in the text.
				val replacePublisher =
					tcfModel.tcf.publisher_privacy_policy_url?.let { publisherUrl ->
						replaceNumber.replace("{publisher-pp-url}", publisherUrl)
					} ?: replaceNumber

				val allPurposes = tcfModel.tcfConfig?.gvlModel?.purposes
					?.values
					?.sortedWith(PurposeIdComparator())
					?.map { purpose -> purpose.name.trim().removeSuffix("\n") } ?: emptyList()

				val specialFeatures = tcfModel.tcfConfig?.gvlModel?.specialFeatures
					?.values
					?.sortedWith(GvlIdComparator())
					?.map { it.name.removeSuffix("\n") }

				val purposesAndSpecialFeatures =
					allPurposes + (specialFeatures ?: emptyList<String>())

				val itemList = formatItemList(list = purposesAndSpecialFeatures)

				val replaceList =
					replacePublisher.replace("{list-of-purposes-and-special-features}", itemList)

				val regex = "\\[(.*?)\\]\\((.*?)\\)" // url in MD syntax
				val linksMap = LinkedHashMap<String, IntRange>()
				val regexName = Regex(regex)
				var plainText = replaceList
				// characters removed so far by replacing earlier links
				var shift = 0
				// Each Markdown link [name](url) is replaced by its name, and the range of that
				// name in the shortened text is recorded; shift counts the characters removed by
				// earlier links so that later ranges stay aligned. A URL that occurs twice keeps
				// only its last range.
				regexName.findAll(plainText).forEach {
					val trim = it.value
					if (it.groups.size == 3) {
						val range = it.groups[1]!!.range // link text
						val (name, url) = it.destructured
						plainText = plainText.replace(trim, name)
						linksMap[url] = (range.first - shift)..(range.last - shift)
						shift += trim.length - name.length
					}
				}
				val spannableString = SpannableString(plainText)

				// The start moves back one to cover the removed "[" of the link itself, and
				// range.last serves as the exclusive end. For "see [here](u)" the name's range is
				// 5..8, which gives a span from 4 to 8 over "here" in "see here".
				linksMap.forEach { (url, range) ->
					spannableString.setSpan(
						UrlClickableSpan(this, url),
						range.first.minus(1), range.last, 0
					)
				}
				processedText = spannableString
			}
		}
		// Posted with postValue because this runs off the main thread; nothing is posted if there
		// is no non-empty policy text.
		processedText?.let {
			privacyText.postValue(it)
		}
	}

	/**
	 * Formats items for different category to the "purposes and special features" block of privacy text
	 *
	 * @param list of purposes and special features to format
	 * @return text block with list of purposes and special features
	 */
	internal fun formatItemList(list: List<String>): String {
		// Items become a bulleted block framed by blank lines, e.g. ["A", "B"] gives "\n\n • A\n •
		// B\n\n".
		return list.joinToString(separator = "\n \u2022 ", prefix = "\n" + "\n \u2022 ", postfix = "\n" + "\n") { IdentityStringMapper(it) }
	}

	private object IdentityStringMapper : (String) -> String {
		override fun invoke(input: String): String = input
	}

	/**
	 * Posts the url of a link from the consent text as an event
	 *
	 * @param textUrl - the url of the link
	 */
	fun postUrl(textUrl: String) = urlEvents.postValue(textUrl)

	/**
	 * Uses the language-specific context when applyModel created one, and the application
	 * resources otherwise.
	 */
	internal fun getLocalizedString(@StringRes resId: Int): String {
		return resourceContext?.getString(resId) ?: getApplication<Application>().getString(resId)
	}

	/**
	 * Compose list of FlexibleItems based on ConsentCategory
	 * @see ConsentCategory
	 *
	 * @param items source of information to create each item
	 * @param category the category of the items
	 * @return the items sorted by id, or null if there are no items
	 */
	internal fun createItems(
		items: Map<String, GvlDetailModel>?,
		category: ConsentCategory
	): List<FlexibleItem>? {
		// Items are sorted by id, and each is paired with the GVL vendors that list it for the
		// given category.
		if (items == null) return null
		return items.values
			.sortedWith(PurposeIdComparator())
			.map { item ->
				val adPrefItemModel = item.convertToAdPrefItemModel(category, getVendorsForItem(item, category))
				ExpandableToggleItem(this, adPrefItemModel, enableAll)
			}
	}

	private fun GvlDetailModel.convertToAdPrefItemModel(category: ConsentCategory, vendors: List<Vendor>): AdPrefItemModel {
		return AdPrefItemModel(id.toString(), category, this, vendors)
	}

	private fun getVendorsForItem(item: GvlDetailModel, category: ConsentCategory): List<Vendor> {
		return tcfModel?.tcfConfig?.gvlModel?.vendors?.values?.filter { vendor ->
			val vendorsIds = when (category) {
				// For purposes, consent and legitimate-interest purposes are merged; if a vendor
				// has no consent purposes list, its legitimate-interest purposes are not checked.
				ConsentCategory.PURPOSES -> {
					vendor.purposes?.toMutableSet()?.apply {
						addAll(vendor.legIntPurposes?.toSet() ?: emptySet())
					}?.toList()
				}
				ConsentCategory.SPECIAL_PURPOSES -> {
					vendor.specialPurposes
				}
				ConsentCategory.FEATURES -> {
					vendor.features
				}
				ConsentCategory.SPECIAL_FEATURES -> {
					vendor.specialFeatures
				}
			}

			// Vendors without a list for the category are left out, and with no model the result
			// is empty.
			vendorsIds?.contains(item.id) == true
		} ?: emptyList()
	}

	private class PurposeIdComparator : Comparator<GvlDetailModel> {
		override fun compare(o1: GvlDetailModel, o2: GvlDetailModel): Int {
			return compareValues(o1.id, o2.id)
		}
	}

	/**
	 * Handles Legitimate interest state of the purpose of [adPrefItemModel]
	 *
	 * @param adPrefItemModel
	 * @param isLegitimate - true if state is changed to toggled and vice versa
	 */
	internal fun setLegitimateInterestFor(adPrefItemModel: AdPrefItemModel, isLegitimate: Boolean) {
		Logger.logInfo("TCFViewModel#onLegitimateChangeFor: purpose ${adPrefItemModel.key} leg int toggle is $isLegitimate")

		// Only the purpose keyed by adPrefItemModel.key is changed; an unknown key or a missing
		// model leaves everything as it was.
		tcfModel?.tcfConfig?.gvlModel?.purposes?.get(adPrefItemModel.key)?.legIntEnabled =
			isLegitimate
	}

	/**
	 * Sets the enabled state of every toggle
	 *
	 * @param enabled - the state to set
	 */
	internal fun setAllConsents(enabled: Boolean) {

		// Sets enabled on every GVL category, all vendors, additional vendors and Google vendors;
		// legitimate-interest flags are left untouched, and nothing happens without a model.
		ConsentCategory.values().forEach { category ->
			tcfModel?.tcfConfig?.gvlModel?.let { gvl ->
				val prep =
					when (category) {
						ConsentCategory.PURPOSES -> gvl.purposes
						ConsentCategory.SPECIAL_FEATURES -> gvl.specialFeatures
						ConsentCategory.FEATURES -> gvl.features
						ConsentCategory.SPECIAL_PURPOSES -> gvl.specialPurposes
					}
				prep?.values?.map {
					it.enabled = enabled
				}
			}
		}
		tcfModel?.tcfConfig?.gvlModel?.vendors?.values?.map {
			it.enabled = enabled
		}
		tcfModel?.tcfConfig?.additionalVendors?.values?.map {
			it.enabled = enabled
		}
		tcfModel?.tcfConfig?.googleVendors?.values?.map {
			it.enabled = enabled
		}
	}
}
