package io.privonor.wave

import com.squareup.wire.GrpcException
import com.squareup.wire.GrpcStatus
import io.privonor.wave.api.billing_tracker.service.v1.BillingTrackerServiceClient
import io.privonor.wave.api.billing_tracker.service.v1.NotifyRequest
import io.privonor.wave.api.shared.tracking_parameters.v1.TrackingParameters
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.util.concurrent.ConcurrentSkipListSet
import kotlin.text.Charsets

/**
 * The [BillingNotifier] handles the call to the billing endpoint.
 * Failed calls are stored in shared preferences and retried later.
 */
internal class BillingNotifier(
    private val metadataRepository: MetadataRepository,
    httpClient: HttpClient,
    private val billingTrackerServiceClient: BillingTrackerServiceClient,
    private val sentryReport: SentryReporter,
    private val retryExecutor: RetryExecutor,
    private val sharedPref: SharedPrefRepository,
    private val executor: ExecutorManager,
    private val uniqueAd: ItemHandler<String>
) {

    private val shouldRetry = RetryOnErrorPredicate

    /**
     * Called when the app is online, this method reads the call requests from shared preference and tries to execute them.
     */
    fun runPendingNotifications() {
        val sdk = SdkHolder
        val preferences = sdk.sharedPrefRepository.getPrefs()
        // Skip the whole pass when nothing has been stored or the device is offline, so no
        // decoding or network call happens.
        if (!preferences.contains(PENDING_NOTIFICATION) || !ConnectivityChecker.isOnline(sdk.application)) {
            return
        }
        val allRequests = loadRequests()

        allRequests.forEach {
            try {
                // A request whose auction id is already in flight is reported with retry "1" and
                // skipped, but it stays stored for a later pass.
                if (!uniqueAd.add(it.tracking.auction.id)) {
                    val error = PrivonorException("duplicate auction ids")
                    sentryReport.reportError(FAIL_BURL, error, null, buildFailureParams(1, it))
                    return@forEach
                }
                billingTrackerServiceClient.Notify().executeBlocking(it)
                // After a successful execution, clear the unique ad cache
                uniqueAd.clear()
                // Dropping the request from storage also deletes its retry counter, which is kept
                // under the auction id.
                removeRequest(it)
            } catch (ex: Exception) {
                // Failed to process pending req -> cleanup, increment retry count, and save it again
                val auctionId: String = it.tracking.auction.id
                // Release the id so a later pass can send this request again.
                uniqueAd.remove(auctionId)
                // The retry count is reported before it is incremented, so the first failure
                // reports 0.
                var count = sharedPref.getPrefs().getInt(auctionId, 0)
                Logger.logError("onFailure: failed to call pending burl", ex)
                sentryReport.reportError(FAIL_PENDING_BURL, ex, null, buildFailureParams(count, it))
                count += 1
                // With a limit of 3, a request is dropped on its third failure: the count goes
                // 0→1, then 1→2 (both saved), then 2→3 (removed).
                if (count >= MAX_AD_BILLING_RETRY) {
                    // (Remove pending notification sent to Billing when it reaches max retries)
                    removeRequest(it)
                } else {
                    sharedPref.put(auctionId, count)
                }
            }
        }
    }

    /**
     * Schedules pending notifications to be executed asynchronously.
     *
     * This method executes [runPendingNotifications] on the SDK's executor.
     */
    fun schedulePendingNotifications() {
        executor.executeOn {
            runPendingNotifications()
        }
    }

    /**
     * Schedules a notification to be sent for the whole [RequestAdResponse].
     *
     */
    fun scheduleNotify(adResponse: RequestAdResponse) {
        executor.executeOn {
            sendBurl(adResponse)
        }
    }

    /**
     * Calls [BillingTrackerServiceClient.Notify].
     *
     * @param adResponse
     */
    private fun sendBurl(adResponse: RequestAdResponse) {
        val trackingParameters: TrackingParameters = metadataRepository.trackingParameters(adResponse)
        val timestamp = TimestampProvider.instance.createTimestamp()
        val billing = adResponse.bid_response.billing
        val notifyRequest = NotifyRequest(timestamp, trackingParameters, billing)
        // A second response with the same bid id, sent while the first is still in flight, is
        // reported and never sent or stored.
        if (!uniqueAd.add(adResponse.bid_response.id)) {
            val error = PrivonorException("duplicate auction ids")
            sentryReport.reportError(FAIL_BURL, error, adResponse)
            return
        }
        val notifyCall = NotifyRetryCall(notifyRequest, shouldRetry) { _, exception ->
            if (exception != null) {
                Logger.logError("onFailure: failed to call burl", exception)
                sentryReport.reportError(FAIL_BURL, exception, adResponse)
                // Freeing the id here lets runPendingNotifications resend this request later.
                uniqueAd.remove(adResponse.bid_response.id)
                // Read the current stored set, add to it and write it back, so requests already
                // stored are kept; an equal request is not added twice.
                val requests = loadRequests().toMutableSet()

                requests.add(notifyRequest)
                saveRequests(requests)
            } else {
                Logger.logInfo("onSuccess: burl is called")
                // After a successful execution, clear the unique ad cache
                uniqueAd.clear()
            }
        }

        retryExecutor.submit(notifyCall)
    }

    /**
     * Loads a set of requests from shared preferences with [PENDING_NOTIFICATION] key.
     *
     * @return the set of requests for billing
     */
    fun loadRequests(): Set<NotifyRequest> {
        // The skip-list set orders the stored strings naturally, so pending requests replay in
        // sorted order of their encoded form, not in the order they were saved.
        val sortedReqs = ConcurrentSkipListSet(
            sharedPref.getPrefs().getStringSet(PENDING_NOTIFICATION, emptySet())
        )

        // ISO_8859_1 maps each byte 0–255 to exactly one char, so the bytes survive the round trip
        // through a String; this must match saveRequests.
        return sortedReqs
            .map { NotifyRequest.ADAPTER.decode(it.toByteArray(Charsets.ISO_8859_1)) }
            .toSet()
    }

    fun buildFailureParams(count: Int, request: NotifyRequest): Map<String, String> {
        val placement = request.tracking.placement
        val placementType = placement?.type
        val params = mapOf(
            "retry" to count.toString(),
            "placement.id" to (placement?.id ?: ""),
            "placement.type" to (placementType?.name ?: ""),
            "bidder.name" to request.tracking.auction.bidder_name,
            "res.auctionId" to request.tracking.auction.id,
        )
        return params
    }

    /**
     * Saves the [NotifyRequest]s to Shared Preference with key [PENDING_NOTIFICATION].
     *
     * @param requests Set of requests to save
     */
    fun saveRequests(requests: Set<NotifyRequest>) {
        // Removing the key when nothing is left lets the contains check in runPendingNotifications
        // return early.
        if (requests.isEmpty()) {
            sharedPref.remove(PENDING_NOTIFICATION)

        } else {
            // Must use the same charset as loadRequests, or stored bytes would not decode.
            val set = requests.map { String(NotifyRequest.ADAPTER.encode(it), Charsets.ISO_8859_1) }
            sharedPref.put(PENDING_NOTIFICATION, set.toSet())
        }
    }

    /**
     * Removes [NotifyRequest] from the Shared Preference.
     *
     * @param request
     */
    fun removeRequest(request: NotifyRequest): Unit? {
        // Failures are logged and reported rather than thrown; the caller gets null instead of
        // Unit.
        return try {
            val reqs = loadRequests().toMutableSet()
            reqs.remove(request)
            saveRequests(reqs)
            sharedPref.remove(request.tracking.auction.id)
            Unit
        } catch (ex: Exception) {
            Logger.logWarning("tryOptional WARNING", ex)
            val sdk = SdkHolder
            if (sdk.isInitialized()) {
                val reporter = sdk.sentryReporter
                reporter.reportError("TRY_OPTIONAL", ex, LogLevel.WARNING)
            } else {
                Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
            null
        }
    }

    private object RetryOnErrorPredicate : (Exception) -> Boolean {

        override fun invoke(ex: Exception): Boolean {
            // Any non-OK gRPC status, and any non-gRPC exception, counts as retryable.
            return when (ex) {
                is GrpcException -> ex.grpcStatus != GrpcStatus.OK
                else -> true
            }
        }
    }

    private inner class NotifyRetryCall(
        request: NotifyRequest,
        shouldRetry: (exception: Exception) -> Boolean,
        callback: (Unit?, Exception?) -> Unit,
    ) : RetryingGrpcCall<NotifyRequest, Unit>(
        request = request,
        grpcCall = { billingTrackerServiceClient.Notify() },
        shouldRetry = shouldRetry,
        callback = callback,
    )

    private companion object {
        const val PENDING_NOTIFICATION = "io.privonor.wave.BILLING_REQUEST"
        const val FAIL_BURL = "FAIL_BURL"
        const val FAIL_PENDING_BURL = "FAIL_PENDING_BURL"
        const val MAX_AD_BILLING_RETRY = 3
    }
}
