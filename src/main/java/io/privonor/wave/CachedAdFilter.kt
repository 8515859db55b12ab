package io.privonor.wave

/**
 * Filter that decides whether a [CacheableAdResponse] is accepted.
 */
internal interface CachedAdFilter {
    /**
     * Returns `true` if [cacheableAdResponse] is accepted, `false` otherwise.
     */
    fun accept(cacheableAdResponse: CacheableAdResponse): Boolean
}
