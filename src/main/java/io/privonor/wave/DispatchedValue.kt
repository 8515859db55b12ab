package io.privonor.wave

/**
 * A value handed to a block on the main thread.
 */
internal class DispatchedValue<out T>(val value: T) {
    fun dispatch(block: (DispatchedValue<T>) -> Unit) {
        ExecutorManager.getInstance().submitToMainThread { block(this) }
    }
}
