package io.privonor.wave.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.annotation.RawRes
import androidx.core.os.ConfigurationCompat
import io.privonor.wave.PrivonorException
import io.privonor.wave.ActivityLifecycleDispatcher
import io.privonor.wave.CacheableAdResponse
import io.privonor.wave.ConsentManager
import io.privonor.wave.LogLevel
import io.privonor.wave.Logger
import io.privonor.wave.MetadataRepository
import io.privonor.wave.LoadResultHandler
import io.privonor.wave.AdLoadObserverAdapter
import io.privonor.wave.SdkHolder
import io.privonor.wave.TcfConfigCallback
import io.privonor.wave.ThreadMode
import io.privonor.wave.UncaughtExceptionReporter
import io.privonor.wave.AdapterInfo
import io.privonor.wave.api.config.service.v1.ConfigRequest
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.bidding.v1.BidderInfo
import io.privonor.wave.api.shared.billing.v1.AuctionBillingEncrypted
import io.privonor.wave.api.shared.placement.v1.Placement
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.shared.reward.v1.Reward
import io.privonor.wave.api.ssp.service.v1.BidResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.sdk.adapter.PrivonorAdaptersType
import io.privonor.wave.sdk.adapter.MetaAdapterInfo
import io.privonor.wave.sdk.adapter.MintegralAdapterInfo
import io.privonor.wave.sdk.adapter.PangleAdapterInfo
import io.privonor.wave.sdk.adapter.VungleAdapterInfo
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import okio.ByteString
import java.io.IOException
import java.util.UUID

/**
 * The PrivonorWave object provides methods to manage and control ad placements in your application,
 * including banners, interstitials, and rewarded ads.
 */
object PrivonorWave {
    /**
     * The tag stays within 23 characters because Log.isLoggable rejects longer tags on older
     * Android versions.
     */
    private const val LOG_TAG = "PrivonorWave"
    private const val NOT_INITIALIZED_MESSAGE =
        "Please make sure you call PrivonorWave.initialize(applicationContext);"

    /**
     * Initializes the PrivonorWave SDK.
     * This method must be called before using any other SDK functionalities.
     * It registers lifecycle callbacks and starts a background check of the consent configuration.
     * @param application The application context, required for registering lifecycle callbacks.
     * @param sdkHash An optional hash for the SDK. If provided and not empty, it overrides any stored value.
     * @param cmpDisabled If set to true, disables the showing of the Consent Management Platform (CMP) screen.
     */
    @JvmStatic
    @JvmOverloads
    @Suppress("UNCHECKED_CAST")
    fun initialize(
        application: Application, sdkHash: String? = null, cmpDisabled: Boolean? = false,
    ) {
        val sdkHolder = SdkHolder
        sdkHolder.initialize(application)

        // Wrap the default handler with the crash reporter
        val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
        // This avoids wrapping the reporter in itself when initialize runs more than once. The
        // previous default handler is passed to the reporter.
        if (currentHandler !is UncaughtExceptionReporter) {
            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionReporter(currentHandler))
        }

        val lifecycleCallbacks = sdkHolder.activityLifecycleCallbacks.value
        // The check, unregister and register steps run under one lock. Repeated or concurrent
        // initialize calls then leave the callbacks registered exactly once, so each activity
        // event is dispatched to them a single time.
        synchronized(lifecycleCallbacks) {
            if (ActivityLifecycleDispatcher.isRegistered) {
                application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
            }
            ActivityLifecycleDispatcher.isRegistered = true
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        }

        // Move values stored under older key names into the io.privonor.wave namespace
        val prefRepository = sdkHolder.sharedPrefRepository
        // A missing version reads as 0, so the migration runs once on a first start even when
        // there is nothing to move.
        val storedVersion = prefRepository.getPrefs().getInt("io.privonor.wave.SHARED_PREF_VERSION", 0)
        if (storedVersion < prefRepository.targetVersion) {
            val legacyKeys = listOf("PRIVONOR_VERSION_CODE", "SENTRY_HASH", "AUCTION_IDS")
            Logger.logInfo("SharedPrefRepository#migrateIfNecessary: migrating to version ${prefRepository.targetVersion}")
            // The map is read before the clear so every old key and value is still available to
            // rewrite under its new name.
            val existingValues = prefRepository.getPrefs().all
            // All keys are dropped first, and every entry is written back by the second editor,
            // renamed where needed. As a result, no value remains under its old name.
            prefRepository.getPrefs().edit().clear().apply()
            val editor = prefRepository.getPrefs().edit()
            for (entry in existingValues.entries) {
                // Keys that already contain io.privonor.wave are written back under their own name.
                // This includes the old SHARED_PREF_VERSION entry, which is overwritten after the
                // loop.
                var key = entry.key
                // The programmatic prefix is tested before the generic io.privonor branch because it
                // also contains "io.privonor". For example, "io.privonor.programmatic.X" becomes
                // "io.privonor.wave.X"; the generic branch would have produced
                // "io.privonor.wave.programmatic.X".
                if (key.contains("io.privonor.programmatic")) {
                    key = key.replace("io.privonor.programmatic", "io.privonor.wave")
                } else if (!key.contains("io.privonor")) {
                    // A key with no io.privonor prefix is renamed only if it contains one of the
                    // legacy names, using the first match in list order. For example,
                    // "SENTRY_HASH" becomes "io.privonor.wave.SENTRY_HASH". Any other key is written
                    // back unchanged.
                    val legacyKey = legacyKeys.firstOrNull { key.contains(it) }
                    if (legacyKey != null) {
                        key = key.replace(legacyKey, "io.privonor.wave.$legacyKey")
                    }
                } else if (!key.contains("io.privonor.wave")) {
                    // replace() rewrites every occurrence, so "io.privonor.foo" becomes
                    // "io.privonor.wave.foo".
                    key = key.replace("io.privonor", "io.privonor.wave")
                }
                // Each value is written back with the setter that matches its runtime type. A Set
                // is assumed to hold Strings, which is why UNCHECKED_CAST is suppressed. Any other
                // type is stored as its toString().
                when (val value = entry.value) {
                    is String -> editor.putString(key, value)
                    is Int -> editor.putInt(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Long -> editor.putLong(key, value)
                    is Set<*> -> editor.putStringSet(key, value as Set<String>)
                    else -> editor.putString(key, value.toString())
                }
            }
            // The new version is written in the same editor as the migrated values. Later starts
            // then find storedVersion equal to targetVersion and skip the migration.
            editor.putInt("io.privonor.wave.SHARED_PREF_VERSION", prefRepository.targetVersion)
            editor.apply()
        }

        val metadataReader = sdkHolder.appMetadataReader
        val storedHash = metadataReader.sharedPrefRepository.getPrefs().getString("io.privonor.wave.sdk.hash", null)
        // A stored hash takes priority. It is overwritten only by a non-empty argument that
        // differs from it. With nothing stored, the argument is used, and the manifest meta-data
        // is the fallback when the argument is null or empty.
        val hasSdkHash = if (storedHash != null) {
            if (!sdkHash.isNullOrEmpty() && sdkHash != storedHash) {
                metadataReader.sharedPrefRepository.put("io.privonor.wave.sdk.hash", sdkHash)
            }
            true
        } else {
            val hash = sdkHash.takeUnless { it.isNullOrEmpty() } ?: metadataReader.getMetaDataString("io.privonor.wave.sdk.hash")
            if (hash != null) {
                metadataReader.sharedPrefRepository.put("io.privonor.wave.sdk.hash", hash)
                true
            } else {
                false
            }
        }
        // A missing hash is only reported, and initialization continues without it.
        if (!hasSdkHash) {
            Logger.logError(
                "Missing Sdk Hash",
                PrivonorException("\n                Make sure you add your sdk hash to manifest file\n                as meta data for this key: 'io.privonor.wave.sdk.hash'\n            ")
            )
        }

        // This starts, with no listener, every adapter that setAdapter stored before
        // initialization. Adapters set after initialization are started by setAdapter itself.
        sdkHolder.adapterFactory.apply {
            adapters.forEach { adapter ->
                sdkHolder.adapterFactory.startAdapter(adapter.key, null)
            }
        }

        // The config work runs on a background executor so initialize does not block the caller on
        // network or disk.
        sdkHolder.taskExecutors.executeOn(ThreadMode.Default) {
            checkAndUpdateConfig(sdkHolder)
        }
        // A null cmpDisabled returns here and skips the manifest check as well. False still lets
        // the manifest value "yes" set the flag. The config task above is already queued either
        // way.
        val isCmpDisabled = cmpDisabled ?: return
        val forceDisableCmp = sdkHolder.appMetadataReader
            .getMetaDataString("io.privonor.wave.cmp.disabled") == "yes"
        if (isCmpDisabled || forceDisableCmp) {
            sdkHolder.consentManager.isShowing.set(true)
        }
    }

    /**
     * Checks if the user has given consent.
     * @return `true` if consent has been given, `false` otherwise.
     */
    @JvmStatic
    fun hasUserConsent(): Boolean {
        val sdkHolder = SdkHolder
        // When uninitialized, this returns false instead of throwing.
        val consent: Boolean? = if (sdkHolder.isInitialized()) {
            sdkHolder.consentManager.isConsentGiven()
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
            null
        }
        return consent ?: false
    }


    /**
     * Opens the consent screen for the user.
     * @param activity The activity to use for showing the consent screen.
     * @param listener An optional listener to receive callbacks about the consent screen's state.
     */
    @JvmStatic
    @JvmOverloads
    fun openConsentScreen(
        activity: Activity, listener: PrivonorCMPListener? = null, force: Boolean = false,
    ) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            sdkHolder.consentManager.showConsentScreen(activity, listener, force)
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    /**
     * Sets the user ID.
     * @param userId The user ID to associate with ad activities.
     */
    @JvmStatic
    fun setUserId(userId: String) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            sdkHolder.adManager.setExternalUserId(userId)
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    /**
     * Sets the user gender AND birth year in one call.
     * @param profile The profile to associate with ad activities.
     */
    fun setUserProfile(profile: PrivonorUserProfile?) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            val userIdRepository = sdkHolder.userIdRepository
            // A null profile changes nothing. An UNKNOWN gender or a null or negative birth year
            // leaves any previously saved value untouched.
            if (profile != null) {
                val gender = profile.gender
                if (gender != PrivonorGender.UNKNOWN) {
                    userIdRepository.sharedPrefRepository.put("io.privonor.wave.USER_GENDER", gender.gender)
                }
                val birthYear = profile.birthYear
                if (birthYear != null && birthYear >= 0) {
                    userIdRepository.sharedPrefRepository.put("io.privonor.wave.USER_YOB", birthYear)
                }
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    /**
     * Sets user acquisition (UA) parameters for the SDK.
     * This can be used to pass custom traffic source identifiers to associate ad activity
     * with a specific campaign.
     *
     * @param uaParams An instance of [UserAcquisitionParameters] containing the campaign data.
     */
    @JvmStatic
    fun setUAParameters(uaParams: UserAcquisitionParameters) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            val metadataRepository = sdkHolder.metadataRepository
            // The in-memory cache receives the whole object. Only the non-null fields are written
            // to preferences, so a null field keeps its earlier stored value.
            MetadataRepository.cache["io.privonor.wave.UA_PARAMETERS_OBJECT"] = uaParams
            val userIdRepository = metadataRepository.userIdRepository
            val channel = uaParams.channel
            if (channel != null) {
                userIdRepository.sharedPrefRepository.put("io.privonor.wave.UA_PARAMETERS_CHANNEL", channel)
            }
            val network = uaParams.network
            if (network != null) {
                userIdRepository.sharedPrefRepository.put("io.privonor.wave.UA_PARAMETERS_NETWORK", network)
            }
            val subId = uaParams.subId
            if (subId != null) {
                userIdRepository.sharedPrefRepository.put("io.privonor.wave.UA_PARAMETERS_SUBID", subId)
            }
            // The check is on installedAt, but the value saved is installedAtMilli.
            if (uaParams.installedAt != null) {
                userIdRepository.sharedPrefRepository.put(
                    "io.privonor.wave.UA_PARAMETERS_INSTALLEDAT",
                    uaParams.installedAtMilli
                )
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    private fun checkAndUpdateConfig(sdkHolder: SdkHolder) {
        // refresh and sync failures are logged and reported without rethrowing. Neither failure
        // stops the other step or the consent config check below.
        try {
            sdkHolder.metadataRepository.refresh()
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            if (SdkHolder.isInitialized()) {
                SdkHolder.sentryReporter.reportError(
                    title = "TRY_OPTIONAL",
                    throwable = e, level = LogLevel.WARNING
                )
            } else {
                Logger.logInfo(NOT_INITIALIZED_MESSAGE)
            }
        }

        try {
            sdkHolder.metadataRepository.sync()
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            if (SdkHolder.isInitialized()) {
                SdkHolder.sentryReporter.reportError(
                    title = "TRY_OPTIONAL",
                    throwable = e, level = LogLevel.WARNING
                )
            } else {
                Logger.logInfo(NOT_INITIALIZED_MESSAGE)
            }
        }

        val consentManager = sdkHolder.consentManager
        // Only one caller proceeds while the flag is set. This method clears the flag only on the
        // not-expired path. When a request is enqueued, the flag stays set after return.
        if (!consentManager.isLoading.compareAndSet(false, true)) {
            Logger.logDebug("TCFRepository#checkAndUpdateConfig: processing....")
            return
        }
        Logger.logInfo("TCFRepository#shouldGetNewConfig: checking")
        // A stored timestamp of 0 or less is treated as absent, which counts as expired.
        val lastUpdate = consentManager.pref.getPreferences()
            .getLong("io.privonor_LAST_UPDATE_OF_CONFIG", 0L)
            .takeIf { it > 0L }
        // The elapsed time must strictly exceed ONE_DAY_MILLIS. For example, with an expiry of
        // 1000 ms and a last update at 5000, a check at 6000 is still fresh, and one at 6001 is
        // expired.
        val isExpired = lastUpdate == null ||
            System.currentTimeMillis() - lastUpdate > ConsentManager.ONE_DAY_MILLIS
        if (!isExpired) {
            Logger.logInfo("TCFRepository#checkAndUpdateConfig: Data not expired yet!")
            consentManager.isLoading.set(false)
            return
        }
        val locales = ConfigurationCompat.getLocales(consentManager.context.resources.configuration)
        val languages = ArrayList<String>()
        for (index in 0 until locales.size()) {
            // Only the language code is sent, so the locales en-US and en-GB both add "en".
            // Duplicates are not removed.
            languages.add(locales.get(index)!!.language)
        }
        Logger.logInfo("TCFRepository#checkAndUpdateConfig: Preferred languages:  ${languages.joinToString(",")}")
        val configVersion = consentManager.pref.getPreferences()
            .getInt("io.privonor_CURRENT_CONFIG_VERSION", -1)
        // -1 marks "no version stored" and is sent as null instead of -1.
        val request = ConfigRequest(languages, if (configVersion == -1) null else configVersion)
        Logger.logInfo("TCFRepository#checkAndUpdateConfig: calling with request: $request")
        consentManager.configService.RequestConfig().enqueue(request, TcfConfigCallback(consentManager))
    }

// --- LOAD METHODS ---

    /**
     * Loads an interstitial ad for the specified placement ID.
     * @param placementId The ID of the placement to load the ad for.
     * @param listener An optional listener to receive callbacks about the ad loading state.
     */
    @JvmStatic
    @JvmOverloads
    fun loadInterstitialAd(
        placementId: String, listener: PrivonorAdListener? = null,
    ) {
        // Load and show failures are reported and passed to listener.onError instead of being
        // thrown to the app. When the SDK is uninitialized, only a log line is written and the
        // listener is not called.
        try {
            val sdkHolder = SdkHolder
            if (sdkHolder.isInitialized()) {
                sdkHolder.adManager.loadAd(placementId, PlacementType.VIDEO_INTERSTITIAL, listener)
            } else {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
                }
            }
        } catch (e: Exception) {
            reportSilentException(
                e, mapOf(
                    "placement.id" to placementId,
                    "placement.type" to PlacementType.VIDEO_INTERSTITIAL.name
                )
            )
            listener?.onError(e)
        }
    }

    /**
     * Loads a rewarded ad for the specified placement ID.
     * @param placementId The ID of the placement to load the ad for.
     * @param listener An optional listener to receive callbacks about the ad loading state.
     */
    @JvmStatic
    @JvmOverloads
    fun loadRewardedAd(
        placementId: String, listener: PrivonorAdListener? = null,
    ) {
        try {
            val sdkHolder = SdkHolder
            if (sdkHolder.isInitialized()) {
                sdkHolder.adManager.loadAd(placementId, PlacementType.VIDEO_REWARDED, listener)
            } else {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
                }
            }
        } catch (e: Exception) {
            reportSilentException(
                e, mapOf(
                    "placement.id" to placementId,
                    "placement.type" to PlacementType.VIDEO_REWARDED.name
                )
            )
            listener?.onError(e)
        }
    }

    /**
     * Loads a banner ad for the specified placement ID with a given banner configuration.
     * @param activity The activity to use for loading the banner ad.
     * @param placementId The ID of the placement to load the ad for.
     * @param bannerConfig The configuration for the banner ad.
     * @param listener An optional listener to receive callbacks about the banner ad's state.
     */
    @JvmStatic
    @JvmOverloads
    fun loadBannerAd(
        activity: Activity,
        placementId: String,
        bannerConfig: PrivonorBannerConfig,
        listener: PrivonorBannerAdListener? = null,
    ) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            // Only the banner load is inside the try. The uninitialized branch neither throws nor
            // calls the listener.
            try {
                sdkHolder.bannerManager.loadBanner(activity, placementId, bannerConfig, listener)
            } catch (e: Exception) {
                reportSilentException(
                    e, mapOf(
                        "placement.id" to placementId,
                        "placement.type" to PlacementType.BANNER.name
                    )
                )
                listener?.onBannerAdLoadFailed(e)
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    /**
     * Loads a mocked MRAID ad from the given path.
     * This method is intended for debugging and testing purposes.
     *
     * @param context The application context.
     * @param placementId The ID of the placement to associate with the mocked ad.
     * @param mockedMraidPath The path of the MRAID content to load.
     * @param observer An observer to receive callbacks about the mocked ad's state.
     */
    fun loadMockedMraid(
        context: Context,
        placementId: String,
        mockedMraidPath: String,
        observer: PrivonorAdObserver?,
    ) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            sdkHolder.adManager.loadMockAd(context, mockedMraidPath, placementId, observer)
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    /**
     * Loads a mocked VAST ad using a file bundled within the application's resources.
     * This method is intended for debugging and testing purposes.
     *
     * @param placementId The ID of the placement to associate with the mocked ad.
     * @param rawId The resource ID of the raw resource to load.
     * @param type The placement type of the mocked ad.
     * @param observer An observer to receive callbacks about the mocked ad's state.
     */
    @Throws(IOException::class)
    fun loadMockedVast(
        placementId: String,
        @RawRes rawId: Int,
        type: PlacementType,
        observer: PrivonorAdObserver?,
    ) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            val adManager = sdkHolder.adManager
            // use() closes the raw resource stream even if building or loading the response
            // throws. IOException is not caught here and reaches the caller.
            adManager.context.resources.openRawResource(rawId).use { stream ->
                val bytes = ByteArray(stream.available())
                stream.read(bytes)
                val vast = String(bytes, Charsets.UTF_8)
                // Fresh UUIDs give every mock load its own cache and bid request ids, so repeated
                // loads of the same resource stay separate.
                val cacheId = UUID.randomUUID().toString()
                val bidRequestId = UUID.randomUUID().toString()
                val bidding = AdvancedBidding.PRIVONOR
                val bidderInfo = BidderInfo(bidding.name, bidding)
                val billing = AuctionBillingEncrypted(null, ByteString.EMPTY, ByteString.EMPTY, ByteString.EMPTY)
                val bidResponse = BidResponse(
                    bidRequestId, vast, null, null, null, null, 3600, "bidID", "imp_id",
                    bidderInfo, billing
                )
                val reward = Reward(5.5f, "Points")
                val placement = Placement(placementId, type, null, reward)
                val adResponse = RequestAdResponse(bidResponse, "mockedRequestId", placement)
                // The current time is stored as the creation timestamp of the cached response.
                val cachedResponse = CacheableAdResponse(
                    placementId, cacheId, adResponse, System.currentTimeMillis()
                )
                // The mocked response goes straight to the adapter registered for this bidding
                // type. Its callbacks reach the observer through LoadResultHandler.
                adManager.adapterFactory.getAdapter(bidding)
                    .registerCallback(cachedResponse, LoadResultHandler(adManager, AdLoadObserverAdapter(observer)))
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }


// --- SHOW METHODS ---

    /**
     * Shows a loaded interstitial ad for the given placement ID.
     * @param context The context to use for showing the ad.
     * @param placementId The ID of the placement to show the ad for.
     * @param listener An optional listener to receive callbacks about the ad's display state.
     */
    @JvmStatic
    @JvmOverloads
    fun showInterstitialAd(
        context: Context, placementId: String, listener: PrivonorAdShowListener? = null,
    ) {
        try {
            val sdkHolder = SdkHolder
            if (sdkHolder.isInitialized()) {
                sdkHolder.adManager
                    .showAdAfterConsent(context, placementId, listener, PlacementType.VIDEO_INTERSTITIAL)
            } else {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
                }
            }
        } catch (e: Exception) {
            reportSilentException(
                e, mapOf(
                    "placement.id" to placementId,
                    "placement.type" to PlacementType.VIDEO_INTERSTITIAL.name
                )
            )
            listener?.onError(e)
        }
    }

    /**
     * Shows a loaded rewarded ad for the given placement ID.
     * @param context The context to use for showing the ad.
     * @param placementId The ID of the placement to show the ad for.
     * @param listener An optional listener to receive callbacks about the ad's display state.
     */
    @JvmStatic
    @JvmOverloads
    fun showRewardedAd(
        context: Context, placementId: String, listener: PrivonorRewardedAdShowListener? = null,
    ) {
        try {
            val sdkHolder = SdkHolder
            if (sdkHolder.isInitialized()) {
                sdkHolder.adManager
                    .showAdAfterConsent(context, placementId, listener, PlacementType.VIDEO_REWARDED)
            } else {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
                }
            }
        } catch (e: Exception) {
            reportSilentException(
                e, mapOf(
                    "placement.id" to placementId,
                    "placement.type" to PlacementType.VIDEO_REWARDED.name
                )
            )
            listener?.onError(e)
        }
    }

    /**
     * Shows a loaded banner ad for the given placement ID.
     * @param placementId The ID of the placement to show the ad for.
     */
    @JvmStatic
    fun showBannerAd(placementId: String) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            sdkHolder.bannerManager.showBanner(placementId)
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    /**
     * Hides the banner ad for the given placement ID.
     * @param placementId The ID of the placement for which to hide the ad.
     */
    @JvmStatic
    fun hideBannerAd(placementId: String) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            sdkHolder.bannerManager.hideBanner(placementId)
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    /**
     * Starts the auto-refresh for a banner.
     * @param placementId The ID of the banner's placement.
     */
    @JvmStatic
    fun startBannerAutoRefresh(placementId: String) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            sdkHolder.bannerManager.resumeRefresh(placementId)
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    /**
     * Stops the auto-refresh for a banner.
     * @param placementId The ID of the banner's placement.
     */
    @JvmStatic
    fun stopBannerAutoRefresh(placementId: String) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            sdkHolder.bannerManager.pauseRefresh(placementId)
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

// --- OTHER METHODS ---

    /**
     * Checks if a rewarded ad is available for the specified placement ID.
     * @param placementId The ID of the placement to check.
     * @return `true` if a rewarded ad is available, `false` otherwise.
     */
    @JvmStatic
    fun isRewardedAdAvailable(placementId: String): Boolean {
        val sdkHolder = SdkHolder
        // When uninitialized, no ad is reported as ready, and the method returns false.
        val isAdReady: Boolean? = if (sdkHolder.isInitialized()) {
            sdkHolder.adManager.isAdReady(
                placementId,
                PlacementType.VIDEO_REWARDED
            )
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
            null
        }
        return isAdReady ?: false
    }

    /**
     * Checks if an interstitial ad is available for the specified placement ID.
     * @param placementId The ID of the placement to check.
     * @return `true` if an interstitial ad is available, `false` otherwise.
     */
    @JvmStatic
    fun isInterstitialAdAvailable(placementId: String): Boolean {
        val sdkHolder = SdkHolder
        val isAdReady: Boolean? = if (sdkHolder.isInitialized()) {
            sdkHolder.adManager.isAdReady(
                placementId,
                PlacementType.VIDEO_INTERSTITIAL
            )
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
            null
        }
        return isAdReady ?: false
    }

    /**
     * Enables or disables the automatic reloading of ads after they have been shown.
     * @param enable `true` to enable auto-reload, `false` to disable.
     */
    @JvmStatic
    fun setAutoReload(enable: Boolean) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            val metadataRepository = sdkHolder.adManager.metadataRepository
            // The in-memory cache and the preferences are both updated, so the value applies right
            // away and also after a restart.
            MetadataRepository.cache["io.privonor.wave.AUTO_RELOAD_KEY"] = enable
            metadataRepository.sharedPrefRepository.put("io.privonor.wave.AUTO_RELOAD_KEY", enable)
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    @JvmStatic
    internal fun addAdImpressionDataListener(listener: PrivonorImpressionDataListener) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            val notifyRepository = sdkHolder.adManager.notifyRepository
            // add and remove lock the same notifyRepository, so the listener collection is never
            // changed by both at once.
            synchronized(notifyRepository) {
                notifyRepository.impressionListeners.add(listener)
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    @JvmStatic
    internal fun removeAdImpressionDataListener(listener: PrivonorImpressionDataListener) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            val notifyRepository = sdkHolder.adManager.notifyRepository
            synchronized(notifyRepository) {
                notifyRepository.impressionListeners.remove(listener)
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    /**
     * Enables and configures the Meta adapter for a specific adapter.
     *
     * @param adapterModel The configuration model for the adapter.
     * @param listener An optional listener to receive callbacks about the adapter's status.
     */
    @JvmOverloads
    @JvmStatic
    fun enableMetaAdapter(adapterModel: MetaAdapterInfo, listener: PrivonorAdapterListener? = null) {
        setAdapter(PrivonorAdaptersType.META, adapterModel, listener)
    }

    /**
     * Enables and configures the Pangle adapter for a specific adapter.
     *
     * @param adapterModel The configuration model for the adapter.
     * @param listener An optional listener to receive callbacks about the adapter's status.
     */
    @JvmOverloads
    @JvmStatic
    fun enablePangleAdapter(adapterModel: PangleAdapterInfo, listener: PrivonorAdapterListener? = null) {
        setAdapter(PrivonorAdaptersType.PANGLE, adapterModel, listener)
    }

    /**
     * Enables and configures the Vungle adapter for a specific adapter.
     *
     * @param adapterModel The configuration model for the adapter.
     * @param listener An optional listener to receive callbacks about the adapter's status.
     */
    @JvmOverloads
    @JvmStatic
    fun enableVungleAdapter(adapterModel: VungleAdapterInfo, listener: PrivonorAdapterListener? = null) {
        setAdapter(PrivonorAdaptersType.VUNGLE, adapterModel, listener)
    }

    /**
     * Enables and configures the Mintegral adapter for a specific adapter.
     *
     * @param adapterModel The configuration model for the adapter.
     * @param listener An optional listener to receive callbacks about the adapter's status.
     */
    @JvmOverloads
    @JvmStatic
    fun enableMintegralAdapter(
        adapterModel: MintegralAdapterInfo, listener: PrivonorAdapterListener? = null,
    ) {
        setAdapter(PrivonorAdaptersType.MINTEGRAL, adapterModel, listener)
    }

    fun setAdapter(
        adapter: PrivonorAdaptersType, adapterModel: AdapterInfo?,
        listener: PrivonorAdapterListener?,
    ) {
        val sdkHolder = SdkHolder
        // Unlike the other entry points, this works before initialize, because adapters are read
        // from the factory during initialization.
        val adapterFactory = sdkHolder.adapterFactory

        // A null model removes the adapter. An invalid model is only logged, and any earlier entry
        // for this type stays in place.
        if (adapterModel == null) {
            if (adapterFactory.adapters.contains(adapter)) {
                adapterFactory.adapters.remove(adapter)
            }
        } else {
            if (adapterModel.isValid()) {
                adapterFactory.adapters[adapter] = adapterModel
            } else {
                val message = "Invalid adapter($adapter) info: $adapterModel"
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, message)
                }
            }
        }

        // Before initialization the model is only stored, and initialize starts it later. After
        // initialization startAdapter runs even when the model was removed or rejected.
        if (sdkHolder.isInitialized()) {
            sdkHolder.adapterFactory.startAdapter(adapter, listener)
        }
    }

    /**
     * Sets the wrapper type and version for the SDK.
     *
     * @param wrapper The name of the wrapper SDK.
     * @param wrapperVersion The version of the wrapper SDK.
     */
    @JvmStatic
    fun w(wrapper: String, wrapperVersion: String) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            // The name and version are stored together as one pair.
            sdkHolder.wrapperPreferences.wrapperProperty = wrapper to wrapperVersion
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }

    /**
     * When uninitialized, the throwable is dropped and only the initialization hint is logged.
     */
    fun reportSilentException(t: Throwable, additionalTag: Map<String, String>) {
        val sdkHolder = SdkHolder
        if (sdkHolder.isInitialized()) {
            sdkHolder.sentryReporter.reportError(
                title = "SILENT_UNCAUGHT_EXCEPTION",
                throwable = t, additionalTag = additionalTag
            )
        } else {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, NOT_INITIALIZED_MESSAGE)
            }
        }
    }
}
