package io.privonor.wave

/**
 * Filter that decides whether a [CacheableAdResponse] is accepted.
 */
internal interface CachedAdFilter {
    /**
     * Returns `true` if [response] is accepted, `false` otherwise.
     */
    fun accept(response: CacheableAdResponse): Boolean
}
