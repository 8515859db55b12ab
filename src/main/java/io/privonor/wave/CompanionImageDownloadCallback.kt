/*
 * Handles the HTTP result of downloading a companion's static image. On success it writes the body
 * to a file, stores that path on the companion and hands placement and companion to onDownloaded.
 * On an error status or an I/O failure it logs and reports the error, and onDownloaded is not
 * called.
 */
package io.privonor.wave

import io.privonor.wave.api.shared.placement.v1.Placement

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class CompanionImageDownloadCallback(
    sdkHolder: SdkHolder,
    private val cacheableAdResponse: CacheableAdResponse,
    private val companion: VastCompanion,
    private val fileName: String,
    private val onDownloaded: (Placement, VastCompanion) -> Unit,
    private val placement: Placement
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.logError("Error Downloading Companion static", e)
        SdkHolder.sentryReporter.reportError(
            "FAIL_DOWNLOAD_COMPANION", e, cacheableAdResponse.adResponse
        )
    }

    override fun onResponse(call: Call, httpResponse: Response) {
        // An error status is a failed download: its body is not saved as the image.
        if (!httpResponse.isSuccessful) {
            httpResponse.close()
            // Error statuses go through the same logging and reporting as transport failures; a
            // 404, for example, is reported as "Download failed: HTTP 404".
            onFailure(call, IOException("Download failed: HTTP ${httpResponse.code}"))
            return
        }
        httpResponse.body?.byteStream().use { byteStream ->
            Logger.logDebug("onResponse: caching companion image")
            // The path is set before onDownloaded runs, so the callback already sees the companion
            // pointing at the cached file.
            companion.staticResourceFilePath =
                SdkHolder.httpClient.downloadToFile(fileName, byteStream)
            onDownloaded(placement, companion)
        }
    }
}
