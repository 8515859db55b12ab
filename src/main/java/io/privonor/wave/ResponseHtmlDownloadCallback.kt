/*
 * Handles the HTTP result of downloading an HTML template for an ad response. A successful body is
 * written to a file, and onDownloaded receives the response's placement and the saved file's path.
 * Transport failures are logged and reported with the ad response attached.
 */
package io.privonor.wave

import io.privonor.wave.api.shared.placement.v1.Placement
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ResponseHtmlDownloadCallback(
    sdkHolder: SdkHolder,
    private val response: RequestAdResponse,
    private val fileName: String,
    private val onDownloaded: (Placement, String) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.logError("PrivonorDownloader#onFailure: Error Downloading html template", e)
        SdkHolder.sentryReporter.reportError(
            "FAIL_DOWNLOAD_SECOND_ENDCARD_TEMPLATE", e, response
        )
    }

    override fun onResponse(call: Call, httpResponse: Response) {
        // Non-successful responses and a missing body are ignored: onDownloaded is not called and
        // nothing is reported. A non-successful response is only closed.
        if (httpResponse.isSuccessful) {
            // use closes the body stream once downloadToFile and onDownloaded return, even if
            // either of them throws.
            httpResponse.body?.byteStream()?.use { byteStream ->
                Logger.logInfo("PrivonorDownloader#onResponse: caching second end card template")
                onDownloaded(
                    response.placement, SdkHolder.httpClient.downloadToFile(
                        fileName, byteStream
                    )
                )
            }
        } else {
            httpResponse.close()
        }
    }
}
