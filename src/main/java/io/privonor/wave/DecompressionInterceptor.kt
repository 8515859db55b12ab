package io.privonor.wave

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.internal.http.promisesBody

import okio.BufferedSource
import okio.GzipSource
import okio.buffer
import okio.source

import org.brotli.dec.BrotliInputStream

internal class DecompressionInterceptor : Interceptor {

	override fun intercept(chain: Interceptor.Chain): Response {
		val request = chain.request()

		// Without an Accept-Encoding header the response is returned untouched.
		request.header("Accept-Encoding") ?: return chain.proceed(request)

		var response = chain.proceed(request)

		//continue only if the response has a body
		if (!response.promisesBody()) return response

		//get the compressed response body
		val responseBody = response.body ?: return response

		//get the encoding type
		val encoding = response.header("Content-Encoding") ?: return response

		Logger.logInfo("BrotliCompressionInterceptor#unCompress: encoding: $encoding")

		//choose the decompression type according to the encoding type
		val source: BufferedSource = when (true) {
			// Encoding names compare case-insensitively; only br and gzip are decoded, anything
			// else passes through.
			encoding.equals("br", true) -> {
				// Brotli is decoded through a stream adapter because okio has no Brotli source.
				BrotliInputStream(responseBody.source().inputStream()).source().buffer()
			}
			encoding.equals("gzip", true) -> {
				GzipSource(responseBody.source()).buffer()
			}
			else -> {
				//unsupported, return original response
				return response
			}
		}

		//build a new decompressed response body
		val newResponseBody = source.asResponseBody(responseBody.contentType(), -1)

		//remove the original encoding and length headers as they are no longer valid after decompression
		response = response.newBuilder()
			.removeHeader("Content-Encoding")
			.removeHeader("Content-Length")
			.body(newResponseBody)
			.build()

		// The new body streams the decoded bytes with length -1, since the decoded size is not
		// known in advance.
		return response
	}
}
