/*
 * Handles the outcome of VAST parsing for a cached ad response. On success it stores the model and
 * gets the main media file, reusing a saved copy or downloading it. It then prepares the first
 * companion and registers it under a key made of the placement id, the placement type and a fixed
 * suffix, joined by underscores. Finally it writes the media path into the cache and tells the
 * loader it succeeded. A companion image that must be downloaded arrives later through
 * CompanionImageDownloadCallback, so notifySuccess can run before that companion is registered. On
 * failure the error is reported, logged and passed to notifyFailure.
 */
package io.privonor.wave

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import io.privonor.wave.api.shared.placement.v1.Placement
import io.privonor.wave.domain.PrivonorResults
import java.io.File
import java.io.IOException

internal class VastProcessCallback(
  private val cache: CacheableAdResponse,
  private val adLoader: DefaultAdAdapter,
) : PrivonorResultsCallback<MediaModel> {
  override fun onComplete(results: PrivonorResults<MediaModel>) {
    Logger.logDebug("loadAdAsync: finish processing xml")
    if (results is PrivonorResults.Success) {
      Logger.logDebug("loadAdAsync: vast processed successfully")
      cache.vastModel = results.result
      val app = adLoader.app
      val vast = results.result
      // downloadMedia blocks until done and returns null when there is no media URL or the
      // download fails; that null is passed on below unchanged.
      val path = downloadMedia(app, vast)
      adLoader.metadataRepository.saveMediaPath(path)

      // Registers the companion for its placement and publishes its local file path
      val onCompanionReady: (Placement, VastCompanion) -> Unit = { placement, companion ->
        val repository = adLoader.metadataRepository
        val key = arrayOf(placement.id, placement.type.toString(), "io.privonor.wave.COMPANION").joinToString("_")
        MetadataRepository.companions.put(key, companion)
        repository.sharedPrefRepository.put(key, companion)
        adLoader.metadataRepository.saveMediaPath(companion.staticResourceFilePath)
      }

      val placement = cache.adResponse.placement
      val companions = vast.companions
      if (companions.isNotEmpty()) {
        // Only the first companion is handled; any others are ignored.
        val companion = companions[0]
        try {
          val resource = companion.staticResource

          // A companion without a static image is registered at once, with no file path set.
          if (resource.isNullOrEmpty()) {
            onCompanionReady(placement, companion)
          } else {
            // The file name comes from the URL and MIME type, so the same resource maps to the
            // same file and the exists check below can find it.
            val fileName = URLUtil.guessFileName(resource, null, companion.staticMimeType)
            val path = app.filesDir.absolutePath + "/privonor/media"
            val file = File(path, fileName)
            // Reuses a file already saved under filesDir/privonor/media, the same folder
            // downloadMedia uses.
            if (file.exists()) {
              Logger.logDebug("downloadCompanionStatic: companion file Exist")
              companion.staticResourceFilePath = file.absolutePath
              onCompanionReady(placement, companion)
            } else {
              // The download is asynchronous; the callback gets onCompanionReady and the placement
              // so it can register the companion once the file is saved.
              SdkHolder.httpClient.downloadAsync(
                resource,
                CompanionImageDownloadCallback(
                  SdkHolder,
                  cache,
                  companion,
                  fileName,
                  onCompanionReady,
                  placement
                )
              )
            }
          }
        } catch (e: Exception) {
          // Errors while preparing the companion are only logged and reported; the success path
          // below still runs.
          Logger.logWarning("tryOptional WARNING", e)

          if (SdkHolder.isInitialized()) {
            SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
          } else {
            Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
          }
        }
      }

      cache.vastModel?.mediaFile?.mediaLocalPath = path
      cache.selectedMediaFilePath = path
      cache.selectedMediaUrl = vast.mediaFile?.value

      // This runs whether or not the companion has been registered yet.
      adLoader.notifySuccess(cache)
    } else if (results is PrivonorResults.Fail) {
      val throwable = results.exception
      adLoader.sentry.reportError(
        "VAST_PROCESS_ERROR",
        throwable,
        cache.adResponse
      )

      Logger.logError("loadAdAsync: Unable to process vast", throwable)

      adLoader.notifyFailure(cache, throwable)
    }
  }

  /**
   * Gives the local path of the main media file: null when there is no URL, the path of an
   * existing file when one is already saved, and otherwise the result of a blocking
   * httpClient.download.
   */
  private fun downloadMedia(context: Context, vastModel: MediaModel): String? {
    val mediaFile = vastModel.mediaFile
    val download = mediaFile?.value
    val mime = mediaFile?.type
    if (download.isNullOrEmpty()) return null

    var path = ""

    var file = ""
    var ex: Exception? = null
    try {
      file = URLUtil.guessFileName(download, null, mime)

      // An unknown MIME type falls back to "mp4". A guessed name "ad" becomes "ad.mp4", and a name
      // that already ends in the extension is kept as it is.
      val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "mp4"
      if (!file.endsWith(extension)) file += ".$extension"
    } catch (e: Exception) {
      ex = e
      file = ""
    }

    if (ex == null) {
      try {
        path = context.filesDir.absolutePath + "/privonor/media"
        val f = File(path, file)
        if (f.exists()) {
          Logger.logDebug("downloadMedia: video file exist")
          return f.absolutePath
        }

        return SdkHolder.httpClient.download(download, file)
      } catch (e: Exception) {
        ex = e
      }
    }

    // Only an IOException triggers cleanup: any file left under that name is deleted so a later
    // call's exists check does not reuse it.
    if (ex is IOException) {
      Logger.logThrowable(ex)

      val f = File(path, file)
      if (f.exists()) f.delete()
    }

    return null
  }
}
