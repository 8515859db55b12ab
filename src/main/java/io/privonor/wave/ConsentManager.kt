/*
 * Decides whether to open the TCF consent activity and turns a consent configuration into IAB
 * consent values. showConsentScreen and isConsentGiven both read the stored TcfModel through
 * readTcfModel, the stored TC string and a "need to show updated consent screen" flag in
 * preferences, and showing the first layer clears that flag. generateTcString collects enabled ids
 * from the model's GVL, then encodes a TC string, an additional-consent string and one bit string
 * per category, and writes them through ConsentPreferences. Failures go to the injected error
 * reporter instead of being thrown.
 */
package io.privonor.wave

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.core.content.edit

import io.privonor.wave.api.config.service.v1.ConfigServiceClient
import io.privonor.wave.sdk.PrivonorCMPListener
import io.privonor.wave.ui.tcf.PrivonorTCFActivity

import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class ConsentManager  (
	internal val context: Context,
	internal val configService: ConfigServiceClient,
	internal val pref: ConsentPreferences,
	internal val httpClient: HttpClient,
	internal val sentryReport: AdErrorReporter
) {
	internal val isLoading = AtomicBoolean(false)
	/**
	 * Checked by showConsentScreen and isConsentGiven. While it is true, a new screen is not
	 * opened and consent counts as given.
	 */
	internal val isShowing = AtomicBoolean(false)

	companion object {
		// Lives in the companion object, so it is shared by all instances. Each launch of the
		// consent activity overwrites it.
		var pendingListener: PrivonorCMPListener? = null
		internal val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)
	}

	/**
	 * Each call ends in exactly one listener callback: onPresented when an activity is started,
	 * onFinished otherwise. A missing or unreadable stored model counts as TCF not applying.
	 */
	internal fun showConsentScreen(activity: Activity, listener: PrivonorCMPListener?, showSecondLayer: Boolean?) {
		if (isShowing.get()) {
			listener?.onFinished()
			return
		}

		val tcfModel = readTcfModel()

		if (tcfModel?.tcf?.tcf_applies != true) {
			listener?.onFinished()
			return
		}

		//show Consent screen .
		val needToShowConsent = pref.tcString?.isEmpty() != false || pref.getPreferences().getBoolean("io.privonor_NEED_TO_SHOW_UPDATED_CONSENT_SCREEN", true)
		// The flag defaults to true when it is absent, so a first run with a saved string still
		// shows layer 1. Clearing the flag after the launch sends later calls to the second-layer
		// branch.
		if (needToShowConsent) {
			val intent = Intent(activity, PrivonorTCFActivity::class.java).apply {
				putExtra("cmp.layer", 1)
			}

			activity.startActivity(intent)
			listener?.onPresented()
			pendingListener = listener

			pref.getPreferences().edit {
				putBoolean("io.privonor_NEED_TO_SHOW_UPDATED_CONSENT_SCREEN", false)
			}
		} else {
			// A null value counts as false, so layer 2 opens only on explicit request.
			if (showSecondLayer == true) {
				val intent = Intent(activity, PrivonorTCFActivity::class.java).apply {
					putExtra("cmp.layer", 2)
				}

				activity.startActivity(intent)
				listener?.onPresented()
				pendingListener = listener
			} else {
				listener?.onFinished()
			}
		}
	}

	/**
	 * Gives true when TCF is explicitly marked as not applying, when a non-empty TC string exists
	 * and the flag is false, or while a screen is showing. A null model does not satisfy the first
	 * test, because null is not false.
	 */
	internal fun isConsentGiven(): Boolean {
		val model = readTcfModel()
		val notificationsDone = model?.tcf?.tcf_applies == false
		return notificationsDone
				|| (pref.tcString?.isNotEmpty() == true && !pref.getPreferences().getBoolean("io.privonor_NEED_TO_SHOW_UPDATED_CONSENT_SCREEN", true))
				|| isShowing.get()
	}

	/**
	 * Gives null both when no model JSON is stored and when parsing fails. A parse failure is also
	 * logged, and reported if the SDK holder is initialized.
	 */
	fun readTcfModel(): TcfModel? {
		return try {
			pref.getPreferences().getString("io.privonor_TCF_MODEL", null)?.let {
				TcfModel.fromJson(it)
			}
		} catch (ex: Exception) {
			Logger.logError("tryOptional WARNING", ex)
			//Log error in Sentry
			val sdk = SdkHolder
			if (sdk.isInitialized()) {
				sdk.sentryReporter.reportError("TRY_OPTIONAL", ex, LogLevel.WARNING)
			} else {
				Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
			}
			null
		}
	}

	/**
	 * A null model is reported and nothing is written. An id is added to a category list only when
	 * its own enabled or legIntEnabled flag is set.
	 */
	fun generateTcString(tcfModel: TcfModel?, consentScreen: Int) {
		Logger.logInfo("TCFRepository#generateTcString: generate tc String")
		if (tcfModel == null) {
			sentryReport.reportError("CMP_TCF_CONFIGURATION_IS_NULL", Exception("TCF model is null"), null)
			return
		}
		val enabledPurposes = ArrayList<Int>()
		val enabledLegIntPurposes = ArrayList<Int>()
		val enabledSpecialFeatures = ArrayList<Int>()
		val enabledVendors = ArrayList<Int>()
		val enabledLegIntVendors = ArrayList<Int>()

		// If tcfConfig is null, all five lists stay empty and every bit string below becomes
		// zeros.
		tcfModel.tcfConfig?.apply {
			gvlModel.purposes.values.forEach {
				if (it.enabled) enabledPurposes.add(it.id)
				if (it.legIntEnabled) enabledLegIntPurposes.add(it.id)
			}
			gvlModel.specialFeatures?.values?.forEach {
				if (it.enabled) enabledSpecialFeatures.add(it.id)
			}
			gvlModel.vendors.values.forEach {
				if (it.enabled) enabledVendors.add(it.id)
				if (it.legIntEnabled) enabledLegIntVendors.add(it.id)
			}
		}

		Logger.logInfo("""
            TCFRepository#generateTcString:
             enabledPurposes: $enabledPurposes
             enabledLegInPurposes: $enabledLegIntPurposes
             enabledSpecialFeatures: $enabledSpecialFeatures
             enabledVendors: $enabledVendors
             enabledLegIntVendors: $enabledLegIntVendors
        """)

		// Two Instant.now() calls give created and lastUpdated values that may differ slightly.
		val tcStringValue = try {
			TcfConsentString().apply {
				version = 2
				created = Instant.now()
				lastUpdated = Instant.now()
				cmpId = 409
				cmpVersion = tcfModel.tcf.config_version ?: 0
				this.consentScreen = consentScreen
				consentLanguage = this.normalizeCode(tcfModel.tcf.config_language, ConsentField.CORE_CONSENT_LANGUAGE)
				vendorListVersion = tcfModel.tcfConfig?.gvlModel?.vendorListVersion ?: 0
				policyVersion = tcfModel.tcfConfig?.gvlModel?.tcfPolicyVersion ?: 0
				useNonStandardStacks = true
				isServiceSpecific = false
				specialFeatureOptins.addAll(IdSet.fromList(enabledSpecialFeatures))
				purposeConsents.addAll(IdSet.fromList(enabledPurposes))
				purposeLegitimateInterests.addAll(IdSet.fromList(enabledLegIntPurposes))

				purposeOneTreatment = tcfModel.tcf.purpose_one_treatment ?: true
				publisherCountryCode =  this.normalizeCode(tcfModel.tcf.publisher_country_code, ConsentField.CORE_PUBLISHER_CC)
				vendorConsents.addAll(IdSet.fromList(enabledVendors))
				vendorLegitimateInterests.addAll(IdSet.fromList(enabledLegIntVendors))
			}.encode()
		} catch (ex: Exception){
			sentryReport.reportError("CMP_FAILED_TO_BUILD_TCSTRING", ex, null)
		}

		Logger.logInfo("TCFRepository#generateTcString: value: $tcStringValue")

		// Example: keys 2 and 5 enabled and 9 disabled give "2~2.5~dv.9". A missing or empty map
		// gives an empty string.
		val acStringValue = tcfModel.tcfConfig?.googleVendors?.let {
			if (it.isNotEmpty()) {
				val enabledIds = it.filterValues { it.enabled }.keys.sorted().joinToString(".")
				val disabledIds = it.filterValues { !it.enabled }.keys.sorted().joinToString(".")
				"2~$enabledIds~dv.$disabledIds"
			} else ""
		}?: ""

		Logger.logInfo("TCFRepository#generateTcString: acString: $acStringValue")

		try {
			pref.getPreferences().edit {
				putString(IabConsentKey.TCString.key, tcStringValue as String)
			}
			pref.putValue(IabConsentKey.CmpSdkID, 409)
			pref.putValue(IabConsentKey.CmpSdkVersion, tcfModel.tcf.config_version)
			pref.putValue(IabConsentKey.PolicyVersion, tcfModel.tcfConfig?.gvlModel?.tcfPolicyVersion)
			pref.putValue(IabConsentKey.GdprApplies, tcfModel.tcf.tcf_applies)
			pref.putValue(IabConsentKey.PublisherCC, tcfModel.tcf.publisher_country_code)
			pref.putValue(IabConsentKey.PurposeOneTreatment, tcfModel.tcf.purpose_one_treatment)
			pref.putValue(IabConsentKey.UseNonStandardTexts, false)

			(tcfModel.tcfConfig?.gvlModel?.vendors?.values?.maxOfOrNull { it.id } ?: 1).also {
				pref.putValue(IabConsentKey.VendorConsents, buildBitString(enabledVendors, it))
			}
			(tcfModel.tcfConfig?.gvlModel?.vendors?.filterValues { !it.legIntPurposes.isNullOrEmpty() }?.values?.maxOfOrNull { it.id } ?: 1).also {
				pref.putValue(IabConsentKey.VendorLegitimateInterests, buildBitString(enabledLegIntVendors, it))
			}
			(tcfModel.tcfConfig?.gvlModel?.purposes?.size ?: 1).also {
				pref.putValue(IabConsentKey.PurposeConsents, buildBitString(enabledPurposes, it))
			}
			val legIntPurposeIds = tcfModel.tcfConfig?.gvlModel?.vendors?.values?.flatMap { it.legIntPurposes ?: emptyList() }  ?: emptyList()
			// With no vendor listing legitimate-interest purposes the length is 1, as for a missing
			// map above.
			(legIntPurposeIds.toSortedSet().lastOrNull() ?: 1).also {
				pref.putValue(IabConsentKey.PurposeLegitimateInterests, buildBitString(enabledLegIntPurposes, it))
			}
			(tcfModel.tcfConfig?.gvlModel?.specialFeatures?.size ?: 1).also {
				pref.putValue(IabConsentKey.SpecialFeaturesOptIns, buildBitString(enabledSpecialFeatures, it))
			}

			pref.putValue(IabConsentKey.GoogleAdditionalConsent, acStringValue)

			pref.saveAdditionalVendors(tcfModel.tcfConfig?.additionalVendors)
		} catch (ex: Exception){
			sentryReport.reportError("CMP_FAILED_TO_SAVE_TCSTRING", ex, null)
		}
	}

	/**
	 * Position i (1-based) is "1" when i is in the list. Example: list [1, 3] with max 4 gives
	 * "1010". Ids above max are dropped, and a max below 1 gives an empty string.
	 */
	fun buildBitString(list: List<Int>, max: Int): String {
		return (1..max).joinToString(separator = "") { if (list.contains(it)) "1" else "0" }
	}
}
