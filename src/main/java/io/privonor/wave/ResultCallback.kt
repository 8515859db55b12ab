/*
 * Single-method callback taking an AdResult; as a fun interface, it can be given as a lambda.
 */
package io.privonor.wave

internal fun interface ResultCallback {
    fun onResult(result: AdResult)
}
