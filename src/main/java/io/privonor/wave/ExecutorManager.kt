/*
 * Runs work on one of three executors chosen by ThreadMode: a fixed pool for IO, a single worker
 * for Default, and the main thread. executeAndObserve runs a Callable on one mode and delivers its
 * wrapped result on another. A single shared instance comes from getInstance, and each executor is
 * created only on first use.
 */
package io.privonor.wave

import io.privonor.wave.domain.PrivonorResults

import java.util.concurrent.Callable
import java.util.concurrent.Executors

class ExecutorManager {

    private val singleThreadExecutor by lazy { Executors.newSingleThreadExecutor() }

    private val ioExecutor by lazy {
        // Uses one thread per available processor, for example 8 threads on an 8-core device.
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
    }

    private val mainThread by lazy { MainThreadExecutor() }

    fun executeOn(triggerOn: ThreadMode = ThreadMode.IO, command: Runnable) {
        when (triggerOn) {
            ThreadMode.IO -> ioExecutor.execute(command)
            ThreadMode.MainThread -> mainThread.execute(command)
            ThreadMode.Default -> singleThreadExecutor.execute(command)
        }
    }

    /**
     * Generic method that dispatches `command` on [triggerOn] Executor and then delivers its
     * results, regardless of failure or success, on [observeOn] executor.
     */
    fun <T> executeAndObserve(
        triggerOn: ThreadMode = ThreadMode.IO,
        observeOn: ThreadMode = ThreadMode.MainThread,
        command: Callable<T>,
        callback: (PrivonorResults<T>) -> Unit = NoOpResultsHandler
    ) {
        executeOn(triggerOn) {
            // Any Exception from the command becomes a Fail with null data, so the callback sees
            // both outcomes.
            val results = try {
                PrivonorResults.Success(command.call())
            } catch (e: Exception) {
                PrivonorResults.Fail<T>(null, e)
            }

            // Is `callback` to be executed on the Thread `command` was called on?
            if (triggerOn == observeOn) {
                // When both modes match, the callback runs in the same task right after the
                // command, with no second dispatch.
                callback(results)
            } else {
                deliverOn(observeOn, results, callback)
            }
        }
    }

    fun runOnNewThread(block: () -> Unit) {
        Thread { block() }.start()
    }

    fun <T> deliverOn(
        observeOn: ThreadMode,
        results: PrivonorResults<T>,
        callback: (PrivonorResults<T>) -> Unit
    ) {
        when (observeOn) {
            ThreadMode.IO -> ioExecutor.execute { callback(results) }
            // The future returned by submitToMainThread is not kept here.
            ThreadMode.MainThread -> submitToMainThread { callback(results) }
            ThreadMode.Default -> singleThreadExecutor.execute { callback(results) }
        }
    }

    fun submitToMainThread(command: Runnable) =
        LoggingFuture(mainThread.submit(command))

    companion object {
        private val instance = ExecutorManager()
        fun getInstance() = instance
    }
}
