package io.privonor.wave

/**
 * Hands [value] to a block on the main thread.
 */
internal class MainThreadTask<T>(val value: T) {
    fun execute(block: (T) -> Unit) = ExecutorManager.getInstance().submitToMainThread { block(value) }
}
