package io.privonor.wave

import android.app.Application
import android.os.Build
import android.util.Log
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * A single entry point for reporting errors from the Wave SDK.
 */
internal class SentryReporter(
    private val application: Application,
    private val metadataRepository: MetadataRepository,
    private val userRepository: UserIdRepository,
    private val deviceUtil: DeviceUtil,
    private val executor: ExecutorManager,
    private val httpClient: HttpClient,
    private val sharedPrefRepository: SharedPrefRepository
) : AdErrorReporter {

    private var sentryHub = createSentryClient()
    /**
     * The head is the report currently being sent. It stays queued until submitReport ends, and
     * sendNextReport then removes it.
     */
    private val pendingReports = ConcurrentLinkedDeque<ErrorReport>()

    /**
     * Volatile because the executor thread writes it (saveResponse, cleanup) while reportError
     * reads it on the caller's thread.
     */
    @Volatile
    private var sentryResponse: SentryResponse? = null

    init {
        // Loads any cached response before the first reportError, so a previously disabled state
        // applies at once.
        restoreCachedResponse()
        scheduleCacheCleanup()
    }

    private fun createSentryClient(): AdInfoProvider {
        val factory = SentryClientFactory(
            application,
            deviceUtil,
            metadataRepository,
            userRepository
        )
        return factory.create()
    }

    /**
     * Reports an error to be sent to Sentry.
     *
     * This method queues the error report if reporting is enabled. If no reports are currently
     * being sent, it immediately initiates the sending process for this report.
     *
     * @param title A descriptive message for the error.
     * @param throwable The [Throwable] that caused the error.
     * @param level The [LogLevel] of the error (defaults to [LogLevel.ERROR]).
     * @param additionalTag A map of tags to associate with the error report (defaults to an empty map).
     */
    @Synchronized
    fun reportError(
        title: String,
        throwable: Throwable,
        level: LogLevel = LogLevel.ERROR,
        additionalTag: Map<String, String> = emptyMap()
    ) {
        val report = ErrorReport(title, throwable, level, addAppTags(additionalTag))
        try {
            if (isEnabled()) {
                pendingReports.add(report.copy(tags = addAppTags(report.tags)))
                // A size of 1 means the deque was empty before this add, so nothing is in flight
                // and sending starts now. Otherwise the report waits until the ones ahead of it
                // finish. This method and sendNextReport hold one lock, so neither sees the
                // other's half-done step.
                if (pendingReports.size <= 1) {
                    sendCrashReport(report)
                }
            }
        } catch (e: Exception) {
            Logger.logThrowable(e)
        }
    }

    override fun reportError(
        key: String,
        exception: Exception,
        response: RequestAdResponse?,
        extraMap: Map<String, String>,
    ) {
        reportError(key, exception, LogLevel.ERROR, response.toTags() + extraMap)
    }

    override fun reportError(
        key: String,
        exception: Exception,
        response: RequestAdResponse?,
        detail: String?,
        secondDetail: String?,
        thirdDetail: String?,
    ) {
        val details = listOf(detail, secondDetail, thirdDetail).mapIndexedNotNull { i, text -> text?.let { "detail.$i" to it } }
        reportError(key, exception, response, details.toMap())
    }

    override fun reportEvent(
        key: String,
        message: String,
        response: RequestAdResponse?,
        extraMap: Map<String, String>,
    ) {
        reportError(key, PrivonorException(message), response, extraMap)
    }

    /**
     * The ad's tags, under the keys BillingNotifier.buildFailureParams uses; none for a null
     * response.
     */
    private fun RequestAdResponse?.toTags(): Map<String, String> = this?.let {
        mapOf(
            "placement.id" to it.placement.id,
            "placement.type" to it.placement.type.name,
            "bidder.name" to it.bid_response.bidder.name,
            "res.auctionId" to it.bid_response.id,
        )
    }.orEmpty()

    /**
     * Sends a crash report to Sentry.
     *
     * If the provided `report` is null, it will call `sendNextReport()` to process the next report
     * in the queue. Otherwise, it schedules the report for submission on the executor.
     *
     * @param report The [ErrorReport] to send, or null to indicate that the current report processing is complete.
     */
    fun sendCrashReport(report: ErrorReport?) {
        if (report == null) {
            sendNextReport()
            return
        }
        Logger.logInfo("Sending crash report: $report")
        executor.executeAndObserve(command = { submitReport(report) })
    }

    /**
     * Sends the next error report in the queue.
     *
     * This function removes the current report from the queue and then, if there are more reports,
     * sends the next one. If the queue is empty, nothing else happens.
     */
    @Synchronized
    private fun sendNextReport() {
        // Drops the head, which is the report that just finished. remove() throws
        // NoSuchElementException on an empty deque.
        pendingReports.remove()
        pendingReports.takeIf { it.isNotEmpty() }?.let { sendCrashReport(it.peek()) }
    }

    /**
     * Restores the cached Sentry response from SharedPreferences.
     * If a cached value is found, its deserialized form is set to [sentryResponse].
     */
    private fun restoreCachedResponse() {
        sharedPrefRepository.getPrefs().getString(SENTRY_RESPONSE_KEY, null)
            ?.let {
                sentryResponse = SentryResponse.jsonSerializer.fromJson(it)
            }
    }

    /**
     * Checks if Sentry reporting is enabled.
     *
     * This function determines if Sentry reporting is enabled by checking if the Sentry response is null
     * or if the enabled flag is true.
     *
     * @return true if Sentry reporting is enabled, false otherwise.
     */
    private fun isEnabled(): Boolean {
        // With no cached response (first run, or after cleanup cleared it), reporting defaults to
        // on.
        return sentryResponse == null || sentryResponse?.enabled == true
    }

    /**
     * Adds application-specific tags to the provided map of tags.
     *
     * This function checks if the SDK is initialized and, if so, adds the application's package name
     * and the version as tags. If the SDK is not initialized, a log message is displayed.
     *
     * @param tags A map of existing tags to which application-specific tags should be added.
     * @return A new map containing the original tags plus the application-specific tags, or the original
     *         map if the SDK is not initialized.
     */
    private fun addAppTags(tags: Map<String, String>): Map<String, String> {
        val taggedMap = if (SdkHolder.isInitialized()) {
            tags.toMutableMap().apply {
                put("app.bundle_id", SdkHolder.application.packageName)
                put("app.version", SdkHolder.appMetadataReader.getVersionName())
            }
        } else {
            if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                Log.i("PrivonorWave", "Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
            null
        }
        // Before initialization, the caller's map is returned unchanged.
        return taggedMap ?: tags
    }

    /**
     * Saves the Sentry response to SharedPreferences.
     *
     * @param response The [SentryResponse] to save.
     * @param hash An optional hash associated with the response. This hash is used to prevent
     *             resending the same error event to Sentry. If not provided, it won't overwrite
     *             the previous value.
     */
    private fun saveResponse(response: SentryResponse, hash: String?) {
        sharedPrefRepository.put(key = SENTRY_RESPONSE_KEY, value = response)
        sentryResponse = response
        // No dedup entry is written for a null or blank hash.
        if (!hash.isNullOrBlank()) {
            val hashCache =
                SentryHashCache(
                    hash = hash,
                    createdAt = System.currentTimeMillis(),
                    timeout = response.timeout
                )
            // Key is SENTRY_HASH_KEY, "_" and the hash. For example, hash "ab12" gives
            // "io.privonor.wave.SENTRY_HASH_ab12". Cleanup finds these keys by that prefix.
            sharedPrefRepository.put(key = arrayOf(SENTRY_HASH_KEY, hash).joinToString("_"), value = hashCache)
        }
    }

    /**
     * Submits an error report to Sentry.  This function is intended to be run on a background thread.
     *
     * @param report The [ErrorReport] to submit.
     */
    private fun submitReport(report: ErrorReport) {
        try {
            val hubEvent = SentryEvent(
                info = sentryHub,
                level = report.level,
                breadcrumbs = listOf(),
                message = SentryMessage(report.msg),
                throwable = report.throwable
            )

            report.tags.takeIf { it.isNotEmpty() }?.let { reportTags ->
                hubEvent.tags?.putAll(reportTags)
            }

            val serializedEvent = hubEvent.toJSONString()

            // The hash covers only the serialized exception, so identical stack traces with
            // different messages share one dedup entry. The message is hashed separately in the
            // headers.
            val stacktraceHash = hubEvent.exception?.let {
                it.toJSONObject().let { obj ->
                    obj.toString().sha256()
                }
            }

            // True means send: the hash is missing, unknown, unreadable or expired.
            if (shouldSendStacktrace(stacktraceHash)) {
                // A null hash leaves the URL ending in "stacktraces/".
                val url = String.format(FRONTEND_ERROR_ENDPOINT, stacktraceHash.orEmpty())
                val header = buildHeaders(report)

                val response = httpClient.execute(
                    method = "POST",
                    url = url,
                    body = serializedEvent,
                    headers = header
                )

                // A failed response or a blank body leaves the cached response and the dedup
                // entries unchanged.
                if (response.isSuccessful) {
                    response.body?.string()
                        ?.takeIf { it.isNotBlank() }
                        ?.let { SentryResponse.jsonSerializer.fromJson(it) }
                        ?.let {
                            // The server's reply replaces the cached response, so it can switch
                            // reporting off or change the timeout.
                            saveResponse(it, hash = stacktraceHash)
                        }
                }
            }
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
        }
        // Runs after a success and after any caught Exception, so the queue advances even when a
        // send fails.
        sendNextReport()
    }

    /**
     * Builds the HTTP headers for the Sentry report.
     *
     * This function retrieves the SDK, app info and user ID from the repositories and builds a map of headers to be added to the report.
     * These headers include the SDK hash, SDK version code, hash of the error message, user ID, Android version, and app version code.
     *
     * @param report The Sentry Report to build headers from.
     * @return A map of HTTP header strings.
     */
    private fun buildHeaders(report: ErrorReport): Map<String, String> {
        val sdk = metadataRepository.getSdk()
        val app = metadataRepository.getAppInfo()

        return mutableMapOf(
            "x-privonor-sdk-hash" to sdk.hash,
            "x-privonor-sdk-version" to sdk.version_code.toString(),
            "x-privonor-err-message-hash" to report.msg.sha256(),
            "x-privonor-user-id" to userRepository.userId,
            "x-privonor-android-version" to Build.VERSION.SDK_INT.toString(),
        ).apply {
            // The header is omitted when the app version code is null.
            app.version_code?.let {
                put("x-privonor-app-version-code", it.toString())
            }
        }
    }

    /**
     * Checks if a stacktrace should be sent based on its hash.
     *
     * This function retrieves a previously cached stacktrace hash and checks if it is still valid based on its
     * expiration time. If the hash is blank, not found, not readable, or expired, the function returns
     * `true`, indicating that the stacktrace is either unknown or needs to be resent; an expired entry is
     * removed. If the hash exists and is not expired, or reporting is disabled, it returns `false`.
     *
     * @return `true` if the stacktrace hash is unknown, invalid, or expired; `false` otherwise.
     */
    private fun shouldSendStacktrace(hash: String?): Boolean {
        if (hash.isNullOrBlank()) {
            return true
        }
        // While disabled, every hash is treated as known, so nothing is sent.
        if (!isEnabled()) {
            return false
        }

        val storedStacktrace =
            sharedPrefRepository.getPrefs().getString(arrayOf(SENTRY_HASH_KEY, hash).joinToString("_"), null)
                ?: return true

        // An unreadable entry is treated as unknown and the report is sent.
        val hashCache = SentryHashCache.serializer.fromJson(storedStacktrace) ?: return true

        if (isExpired(hashCache.createdAt, hashCache.timeout)) {
            // The expired entry is removed here, and the next successful send writes a fresh one.
            sharedPrefRepository.remove(key = arrayOf(SENTRY_HASH_KEY, hash).joinToString("_"))
            return true
        }
        return false
    }

    /**
     * Schedules [cleanupExpiredCache] on the executor.
     */
    private fun scheduleCacheCleanup() {
        executor.executeAndObserve(command = { cleanupExpiredCache() })
    }

    /**
     * Cleans up expired Sentry cache data.
     *
     * This function reloads the cached Sentry response. If it is expired and reporting is disabled,
     * it removes the response and all cached stacktrace hashes from the preferences.
     */
    private fun cleanupExpiredCache() {
        restoreCachedResponse()
        if (sentryResponse == null) return
        val timeout = sentryResponse?.timeout ?: return
        val createdAt = sentryResponse?.createdAt ?: return
        // Only a disabled response is cleared on expiry. An enabled one stays cached past its
        // timeout.
        if (
            isExpired(createdAt, timeout) &&
            sentryResponse?.enabled == false
        ) {
            sentryResponse = null
            sharedPrefRepository.remove(SENTRY_RESPONSE_KEY)
            // SENTRY_RESPONSE_KEY does not start with SENTRY_HASH_KEY, so only the dedup entries
            // match here.
            sharedPrefRepository.getPrefs().all.keys.filter { it.startsWith(SENTRY_HASH_KEY) }
                .forEach { hash ->
                    sharedPrefRepository.remove(hash)
                }
        }
    }

    /**
     * Returns true if more than [timeout] seconds have passed since [createdAt] (in milliseconds).
     */
    private fun isExpired(createdAt: Long, timeout: Long): Boolean {
        // Integer seconds. With timeout 10, an entry 10999 ms old gives 10 > 10, so it is not
        // expired. At 11000 ms it gives 11 > 10 and is expired.
        return (System.currentTimeMillis() - createdAt) / 1000 > timeout
    }

    data class ErrorReport(
        val msg: String,
        val throwable: Throwable,
        val level: LogLevel,
        val tags: Map<String, String>
    )

    companion object {
        private const val SENTRY_RESPONSE_KEY = "io.privonor.wave.SENTRY_RESPONSE"
        private const val SENTRY_HASH_KEY = "io.privonor.wave.SENTRY_HASH"

        private const val FRONTEND_ERROR_ENDPOINT =
            "https://errors.example/frontend-error/v0/sentry/stacktraces/%s"
    }
}
