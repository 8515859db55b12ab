package io.privonor.wave.domain

/**
 * The outcome of an SDK operation: a [Success] with its result, or a [Fail] with the exception and,
 * where one is known, a partial result.
 */
sealed class PrivonorResults<out T> {
    data class Success<out T>(val result: T) : PrivonorResults<T>()

    data class Fail<out T>(val result: T?, val exception: Exception) : PrivonorResults<T>()
}
