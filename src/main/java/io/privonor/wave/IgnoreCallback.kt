/*
 * Shared callback for a CacheableAdResponse that does nothing when invoked.
 */
package io.privonor.wave

internal object IgnoreCallback : Function1<CacheableAdResponse, Unit> {
    override fun invoke(it: CacheableAdResponse) {
        //no operation
    }
}
