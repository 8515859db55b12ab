/*
 * Declares the read-only ad metadata an implementer exposes: identifiers for placement, network,
 * creative, app and user, plus price, device and locale, consent flags, session and request
 * tracking, timing, bidding, media and error details. All String values and the two counters are
 * non-null, while price, the flags, priority and the timing and size values are nullable, so
 * callers must handle absence for those.
 */
package io.privonor.wave

internal interface AdInfoProvider {

    val placementId: String
    val adUnitId: String
    val networkName: String
    val adType: String
    val creativeId: String
    val campaignId: String
    val advertiserId: String
    val appId: String
    val appName: String
    val appVersion: String
    val userId: String

    val price: Double?
    val currency: String

    val deviceModel: String
    val osVersion: String
    val countryCode: String
    val locale: String

    val isConsentGiven: Boolean?
    val isPersonalized: Boolean?
    val isTestMode: Boolean?

    val sessionId: String
    val impressionId: String
    val requestId: String
    val retryCount: Int
    val attemptCount: Int

    val timestamp: Long?
    val loadDurationMs: Long?
    val durationMs: Long?
    val startTime: Long?
    val expiresAt: Long?

    val bidToken: String
    val priority: Int?

    val isCached: Boolean?
    val creativeType: String
    val mediaUrl: String
    val fileSize: Long?
    val bytesDownloaded: Long?

    val rewardType: String
    val errorCode: String

}
