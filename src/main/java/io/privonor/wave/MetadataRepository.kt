package io.privonor.wave

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import io.privonor.programmatic.api.third_party.iab.openrtb.v2.AndroidExt
import io.privonor.programmatic.api.third_party.iab.openrtb.v2.DeviceExt
import io.privonor.programmatic.sdk.PrivonorAdImpression
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.shared.sdk.v1.Sdk
import io.privonor.wave.api.shared.session.v1.Session
import io.privonor.wave.api.shared.tracking_parameters.v1.TrackingParameters
import io.privonor.wave.api.shared.user.v1.User
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.api.third_party.iab.openrtb.v2.BidRequest
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's data about the app, device, user and session, and the cache of loaded ads. Each ad is
 * kept per placement id and type, in memory and in the preferences; a shown ad is marked by its
 * request id.
 */
internal class MetadataRepository(
    private val application: Application,
    val sharedPrefRepository: SharedPrefRepository,
    val appMetadataReader: AppMetadataReader,
    val userIdRepository: UserIdRepository,
    val adapterManager: AdapterFactory,
) {

    /**
     * The platform's advertising id, read by reflection so the SDK does not need Google Play
     * services; null when they are absent or the id cannot be read.
     */
    fun fetchAdvertisingId(): String? {
        return try {
            val client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, application)
            info?.javaClass?.getMethod("getId")?.invoke(info) as? String
        } catch (e: Exception) {
            Logger.logWarning("MetadataRepository#fetchAdvertisingId: unavailable", e)
            null
        }
    }

    /**
     * Refreshes the advertising id in memory and in storage; a missing id keeps the stored one.
     */
    fun refresh() {
        val advertisingId = fetchAdvertisingId()
        if (advertisingId.isNullOrEmpty()) {
            Logger.logWarning("Unable to refresh GAID")
        } else {
            cache[ADVERTISING_ID_KEY] = advertisingId
            sharedPrefRepository.put(ADVERTISING_ID_KEY, advertisingId)
        }
    }

    fun sync() {
        Logger.logDebug("MetadataRepository#sync")
    }

    fun getCachedAd(placementId: String, placementType: PlacementType): CacheableAdResponse? {
        val key = AdKeyBuilder.buildPlacementKey(placementId, placementType.name)
        (cache[key] as? CacheableAdResponse)?.let { return it }
        return sharedPrefRepository.getPrefs().getString(key, null)
            ?.let { CacheableAdResponse.jsonAdapter.fromJson(JSONObject(it)) }
            ?.also { cache[key] = it }
    }

    /**
     * Replaces the placement's cached ad. A saved ad is not yet shown, so a mark left by an earlier
     * ad with the same request id is dropped.
     */
    fun saveAd(ad: CacheableAdResponse) {
        val type = ad.adResponse.placement.type.name
        val key = AdKeyBuilder.buildPlacementKey(ad.placementId, type)
        cache[key] = ad
        sharedPrefRepository.put(key, ad)
        sharedPrefRepository.remove(AdKeyBuilder.buildAdStatusKey(ad.placementId, type, ad.requestId))
    }

    /**
     * Removes the placement's cached ad only when it is the one of [requestId], so a newer ad
     * saved meanwhile stays.
     */
    fun removeCachedAd(placementId: String, placementType: PlacementType, requestId: String) {
        val cached = getCachedAd(placementId, placementType) ?: return
        if (cached.requestId == requestId) {
            val key = AdKeyBuilder.buildPlacementKey(placementId, placementType.name)
            cache.remove(key)
            sharedPrefRepository.remove(key)
        }
    }

    fun markAdShown(placementId: String, requestId: String, placementType: PlacementType) {
        sharedPrefRepository.put(AdKeyBuilder.buildAdStatusKey(placementId, placementType.name, requestId), true)
    }

    /** True once the ad of [requestId] was shown. */
    fun isAdShown(placementId: String, requestId: String, placementType: PlacementType): Boolean =
        sharedPrefRepository.contains(AdKeyBuilder.buildAdStatusKey(placementId, placementType.name, requestId))

    fun autoReloadCount(): Int = (cache[AUTO_RELOAD_COUNT_KEY] as? Int)
        ?: sharedPrefRepository.getPrefs().getInt(AUTO_RELOAD_COUNT_KEY, 0)

    /** The banner ad waiting to replace the one on screen. */
    fun getNextAd(placementId: String, placementType: PlacementType): CacheableAdResponse? =
        cache[nextAdKey(placementId, placementType)] as? CacheableAdResponse

    fun storeNextAd(ad: CacheableAdResponse) {
        cache[nextAdKey(ad.placementId, ad.adResponse.placement.type)] = ad
    }

    fun expireNextAd(placementId: String, placementType: PlacementType) {
        cache.remove(nextAdKey(placementId, placementType))
    }

    fun isNextAdStored(placementId: String, placementType: PlacementType): Boolean =
        getNextAd(placementId, placementType) != null

    fun hasCurrentAd(placementId: String, placementType: PlacementType): Boolean =
        getCachedAd(placementId, placementType) != null

    private fun nextAdKey(placementId: String, placementType: PlacementType) =
        AdKeyBuilder.joinKeyParts(AdKeyBuilder.buildPlacementKey(placementId, placementType.name), NEXT_AD)

    /** The last media file saved for an ad; nothing reads it back. */
    fun saveMediaPath(path: String?) {
        if (path != null) cache[MEDIA_PATH_KEY] = path
    }

    /** The install-prompt template saved for the placement, from memory or the preferences. */
    fun loadAdState(placementId: String, placementType: PlacementType): TemplatePath? {
        val key = AdKeyBuilder.buildInstallPromptKey(placementId, placementType.name)
        templateCache[key]?.let { return it }
        return sharedPrefRepository.getPrefs().getString(key, null)
            ?.let { TemplatePath.serializer.fromJson(JSONObject(it)) }
            ?.also { templateCache[key] = it }
    }

    fun getUser(): User {
        val prefs = sharedPrefRepository.getPrefs()
        return User(
            id = userIdRepository.userId,
            yob = if (prefs.contains(USER_YOB_KEY)) prefs.getInt(USER_YOB_KEY, 0) else null,
            gender = prefs.getString(USER_GENDER_KEY, null),
            ext = User.Ext(external_user_id = prefs.getString(EXTERNAL_USER_ID_KEY, null)),
        )
    }

    fun getSession(): Session = Session(id = sessionId)

    fun getAppInfo(): BidRequest.App {
        val versionCode = try {
            PackageInfoCompat.getLongVersionCode(
                application.packageManager.getPackageInfo(application.packageName, 0)
            ).toInt()
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            null
        }
        return BidRequest.App(
            bundle = application.packageName,
            version = appMetadataReader.getVersionName(),
            version_code = versionCode,
        )
    }

    /** The ext carries the OS API level and whether the advertising-id client answered in this run. */
    fun getDevice(): BidRequest.Device = BidRequest.Device(
        ifa = advertisingId(),
        ext = DeviceExt(
            android = AndroidExt(
                api_level = Build.VERSION.SDK_INT,
                play_service_available = cache[ADVERTISING_ID_KEY] != null,
            )
        ),
    )

    private fun advertisingId(): String? = (cache[ADVERTISING_ID_KEY] as? String)
        ?: sharedPrefRepository.getPrefs().getString(ADVERTISING_ID_KEY, null)

    /** Throws when no SDK hash is stored. */
    fun getSdk(): Sdk {
        val sdkInfo = SdkInfo()
        return Sdk(
            name = sdkInfo.sdkName,
            version = sdkInfo.sdkVersion,
            version_code = SDK_VERSION_CODE,
            hash = appMetadataReader.getSdkHash(),
        )
    }

    fun createImpression(adResponse: RequestAdResponse): PrivonorAdImpression = PrivonorAdImpression(
        userId = userIdRepository.userId,
        placementId = adResponse.placement.id,
        type = adResponse.placement.type.name,
        auctionId = adResponse.bid_response.id,
        bidderName = adResponse.bid_response.bidder.name,
        appId = application.packageName,
        deviceId = advertisingId().orEmpty(),
    )

    fun trackingParameters(adResponse: RequestAdResponse): TrackingParameters = TrackingParameters(
        placement = adResponse.placement,
        auction = TrackingParameters.Auction(
            id = adResponse.bid_response.id,
            bidder_name = adResponse.bid_response.bidder.name,
        ),
    )

    companion object {
        private const val ADVERTISING_ID_KEY = "io.privonor.wave.GOOGLE_ADVERTISER_ID"
        private const val AUTO_RELOAD_COUNT_KEY = "io.privonor.wave.AUTO_RELOAD_COUNT_KEY"
        private const val USER_YOB_KEY = "io.privonor.wave.USER_YOB"
        private const val USER_GENDER_KEY = "io.privonor.wave.USER_GENDER"
        private const val EXTERNAL_USER_ID_KEY = "io.privonor.wave.EXTERNAL_USER_ID"
        private const val MEDIA_PATH_KEY = "io.privonor.wave.MEDIA_PATH"
        private const val NEXT_AD = "io.privonor.wave.NEXT_AD"

        /** SdkInfo's version 1.1.2 as major * 10000 + minor * 100 + patch. */
        private const val SDK_VERSION_CODE = 10102

        /** One session per process. */
        private val sessionId: String by lazy { UUID.randomUUID().toString() }

        val cache: MutableMap<String, Any> = ConcurrentHashMap()
        val companions: MutableMap<String, VastCompanion> = ConcurrentHashMap()
        val templateCache: MutableMap<String, TemplatePath> = ConcurrentHashMap()
    }
}
