package io.privonor.wave

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * A [Interceptor] that adds additional HTTP headers to each request, such as the SDK hash and, optionally, the publisher ID.
 *
 * @param metadataRepository a [MetadataRepository] that provides the necessary information to construct the headers.
 * @param addPublisherId whether to include the publisher ID header or not.
 *
 * @see Interceptor
 * @see MetadataRepository
 */
internal class SdkHeadersInterceptor(
    private val metadataRepository: MetadataRepository,
    private val addPublisherId: Boolean,
) : Interceptor {

    /**
     * Runs on every request, so the hash is read from metadata each time.
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // A missing hash fails the call as an IOException (the call's onFailure); any other
        // exception would be rethrown on OkHttp's dispatcher thread and crash the app.
        val hash = try {
            metadataRepository.getSdk().hash
        } catch (e: IllegalArgumentException) {
            throw IOException(e.message, e)
        }

        // addHeader appends rather than replaces, so a header of the same name already on the
        // request is kept alongside this one.
        val newRequestBuilder = request
            .newBuilder()
            .addHeader(
                name = "x-privonor-sdk-hash",
                value = hash,
            )

        if (addPublisherId) {
            // The header is added only when this metadata entry exists. Otherwise the request goes
            // out without it.
            val publisherId = metadataRepository.appMetadataReader.getMetaDataString("io.privonor.wave.publisher.id")
            if (publisherId != null) {
                newRequestBuilder.addHeader(
                    name = "x-privonor-publisher-id",
                    value = publisherId,
                )
            }
        }

        val newRequest = newRequestBuilder.build()

        return chain.proceed(newRequest)
    }
}
