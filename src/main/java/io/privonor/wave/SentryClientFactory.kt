/*
 * Takes a one-time snapshot of the host app, the user and the device, and returns it as an
 * AdInfoProvider. Every value is fixed when create runs or when the returned object is built.
 * Later changes to the locale or the user id are not seen until create is called again.
 */
package io.privonor.wave

import android.app.Application
import android.os.Build
import java.util.Locale

/**
 * Builds the [AdInfoProvider] that fills a Sentry event's slots and contexts. It describes the
 * host app, the user and the device; the ad fields are empty, as no ad is known when reporting.
 */
internal class SentryClientFactory(
    private val application: Application,
    private val deviceUtil: DeviceUtil,
    private val metadataRepository: MetadataRepository,
    private val userRepository: UserIdRepository,
) {

    fun create(): AdInfoProvider {
        val packageManager = application.packageManager
        val packageName = application.packageName
        val label = application.applicationInfo.loadLabel(packageManager).toString()
        // A null versionName becomes "", so appVersion is never null.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        // The locale is read once here, so country and locale always come from the same Locale
        // instance.
        val defaultLocale = Locale.getDefault()

        return object : AdInfoProvider {
            override val placementId = ""
            override val adUnitId = ""
            override val networkName = ""
            override val adType = ""
            override val creativeId = ""
            override val campaignId = ""
            override val advertiserId = ""
            override val appId = packageName
            override val appName = label
            override val appVersion = versionName
            // This is a val initializer, so the user id is read once when the object is built, not
            // on each access.
            override val userId = userRepository.userId

            override val price: Double? = null
            override val currency = ""

            override val deviceModel: String = Build.MODEL.orEmpty()
            override val osVersion: String = Build.VERSION.RELEASE.orEmpty()
            // This is empty when the default locale has no region, for example a plain "en"
            // locale. The toString form below looks like "en_US".
            override val countryCode: String = defaultLocale.country
            override val locale: String = defaultLocale.toString()

            // These stay null, meaning unknown, rather than false.
            override val isConsentGiven: Boolean? = null
            override val isPersonalized: Boolean? = null
            override val isTestMode: Boolean? = null

            override val sessionId = ""
            override val impressionId = ""
            override val requestId = ""
            override val retryCount = 0
            override val attemptCount = 0

            override val timestamp: Long? = null
            override val loadDurationMs: Long? = null
            override val durationMs: Long? = null
            override val startTime: Long? = null
            override val expiresAt: Long? = null

            override val bidToken = ""
            override val priority: Int? = null

            override val isCached: Boolean? = null
            override val creativeType = ""
            override val mediaUrl = ""
            override val fileSize: Long? = null
            override val bytesDownloaded: Long? = null

            override val rewardType = ""
            override val errorCode = ""
        }
    }
}
