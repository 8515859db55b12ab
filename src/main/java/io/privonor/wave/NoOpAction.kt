package io.privonor.wave

/**
 * An object representing a no-operation action.
 */
object NoOpAction : () -> Unit {
    /**
     * The implementation of the function.
     * This function does nothing.
     */
    override fun invoke() {
        // No operation
    }
}
