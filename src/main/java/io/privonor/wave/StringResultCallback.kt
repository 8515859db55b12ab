/*
 * Callback that receives a single String result and can be written as a lambda.
 */
package io.privonor.wave

fun interface StringResultCallback {
    fun onResult(result: String)
}
