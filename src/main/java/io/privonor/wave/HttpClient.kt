package io.privonor.wave

import java.io.File
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Plain HTTP calls of the SDK: the crash report POST, tracking pixels, config files and media
 * downloads. Media is written under filesDir/privonor/media.
 */
internal class HttpClient(private val client: OkHttpClient) {

    /**
     * Blocking. The caller reads and closes the response.
     */
    @Throws(IOException::class)
    fun execute(method: String, url: String, body: String, headers: Map<String, String>): Response {
        val request = Request.Builder()
            .url(url)
            .method(method, body.toRequestBody(JSON_MEDIA_TYPE))
            .apply { headers.forEach { (name, value) -> addHeader(name, value) } }
            .build()
        return client.newCall(request).execute()
    }

    /**
     * Enqueued GET. By default the answer is closed unread and a failure is ignored.
     */
    fun request(url: String, callback: Callback = IGNORE_RESPONSE) {
        client.newCall(Request.Builder().url(url).get().build()).enqueue(callback)
    }

    /**
     * Enqueued GET; the callback reads the body.
     */
    fun downloadAsync(url: String, callback: Callback) {
        client.newCall(Request.Builder().url(url).get().build()).enqueue(callback)
    }

    /**
     * Blocking GET saved as [fileName] in the media folder; returns the file's path.
     */
    @Throws(IOException::class)
    fun download(url: String, fileName: String): String {
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Download failed: HTTP ${response.code} for $url")
            return downloadToFile(fileName, response.body?.byteStream())
        }
    }

    /**
     * Copies [stream] into [fileName] in the media folder; returns the file's path.
     */
    @Throws(IOException::class)
    fun downloadToFile(fileName: String, stream: InputStream?): String {
        stream ?: throw IOException("No content for $fileName")
        val directory = File(SdkHolder.application.filesDir, MEDIA_DIRECTORY)
        if (!directory.exists()) directory.mkdirs()
        val file = File(directory, fileName)
        file.outputStream().use { stream.copyTo(it) }
        return file.absolutePath
    }

    private companion object {
        const val MEDIA_DIRECTORY = "privonor/media"
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        val IGNORE_RESPONSE = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        }
    }
}
