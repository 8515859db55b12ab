/*
 * Timer contract: register a callback, start it after a delay, stop it.
 */
package io.privonor.wave

internal interface Scheduler {
    fun setCallback(function: () -> Unit)
    fun startAfter(millis: Long)
    fun stop()
}
