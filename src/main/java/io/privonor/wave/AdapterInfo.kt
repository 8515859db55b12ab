/*
 * A single check, isValid, that each implementing class answers itself.
 */
package io.privonor.wave

interface AdapterInfo {

	fun isValid(): Boolean
}
