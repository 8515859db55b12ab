package io.privonor.wave

/**
 * Filter that decides whether a [CacheableAdResponse] is accepted.
 */
interface ConsentEventFilter {
    /**
     * Returns `true` if [response] is accepted, `false` otherwise.
     */
    fun accept(response: CacheableAdResponse?): Boolean
}
