/*
 * Sends click and view notifications for a served ad through the S2S wrapper gRPC client,
 * attaching tracking metadata built from the ad response. Clicks run synchronously and return the
 * server's response. Views are queued asynchronously and allowed once per bid response id, which
 * is recorded in uniqueAds. View failures are logged and reported, never thrown.
 */
package io.privonor.wave

import com.squareup.wire.GrpcCall
import io.privonor.wave.api.s2s_wrapper.service.v1.ClickRequest
import io.privonor.wave.api.s2s_wrapper.service.v1.ClickResponse
import io.privonor.wave.api.s2s_wrapper.service.v1.S2SWrapperServiceClient
import io.privonor.wave.api.s2s_wrapper.service.v1.ViewRequest
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.io.IOException

internal class S2SRepository(
    val s2sClient: S2SWrapperServiceClient,
    val metadataRepository: MetadataRepository,
    val sentryReport: SentryReporter,
    val uniqueAds: ItemHandler<String>
) {

    @Throws(IOException::class)
    fun requestClick(clickUrl: String, adResponse: RequestAdResponse): ClickResponse {
        val clickRequest = ClickRequest(
            click_url = clickUrl,
            metadata = metadataRepository.trackingParameters(adResponse)
        )
        return this.s2sClient.Click().executeBlocking(clickRequest)
    }

    /**
     * Synchronized so the duplicate check and the enqueue for an id run as one step across threads
     * using this instance.
     */
    @Synchronized
    fun sendView(viewUrl: String, adResponse: RequestAdResponse) {
        try {
            // add returns false for an id already recorded, so a second view for the same auction
            // is reported and dropped. The id is recorded before the request is sent, so a view
            // that later fails is not retried here.
            if (!uniqueAds.add(adResponse.bid_response.id)) {
                sentryReport.reportError("FAIL_S2S_VIEW", PrivonorException("duplicate auction ids"), adResponse)
                return
            }
            val viewRequest = ViewRequest(
                view_url = viewUrl,
                metadata = metadataRepository.trackingParameters(adResponse)
            )
            // enqueue returns at once and the callback runs later, so network failures are
            // reported there, not by the catch block below.
            s2sClient.View().enqueue(viewRequest, object : GrpcCall.Callback<ViewRequest, Unit> {
                override fun onSuccess(call: GrpcCall<ViewRequest, Unit>, response: Unit) {
                    Logger.logInfo("onSuccess: view is triggered successfully")
                }

                override fun onFailure(call: GrpcCall<ViewRequest, Unit>, exception: IOException) {
                    Logger.logError("onFailure: failed to trigger view", exception)
                    sentryReport.reportError("FAIL_S2S_VIEW", exception, adResponse)
                }
            })
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            val sdkHolder = SdkHolder
            if (sdkHolder.isInitialized()) {
                sdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
            } else {
                Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
        }
    }
}
