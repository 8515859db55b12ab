package io.privonor.wave

interface Validatable {

	/**
	 * Implementations report whether their current state passes their own checks.
	 */
	fun isValid(): Boolean
}
