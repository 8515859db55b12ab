/*
 * A shared zero-argument function object whose invoke does nothing.
 */
package io.privonor.wave

internal object NoOpCallback : () -> Unit {
    override fun invoke() {
        // Do nothing
    }
}
