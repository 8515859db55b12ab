/*
 * Wraps a Future and passes cancel, isCancelled and isDone straight through. Both get methods log
 * interrupts, execution failures and timeouts, and return null instead of throwing. Callers
 * therefore cannot tell a failed task from one that finished with a null result.
 */
package io.privonor.wave

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class LoggingFuture<T>(private val delegate: Future<T>) : Future<T> {
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return delegate.cancel(mayInterruptIfRunning)
    }

    override fun isCancelled(): Boolean {
        return delegate.isCancelled
    }

    override fun isDone(): Boolean {
        return delegate.isDone
    }

    /**
     * CancellationException is not caught, so it still reaches the caller.
     */
    override fun get(): T? {
        try {
            return delegate.get()
        } catch (e: InterruptedException) {
            Logger.logWarning("future.get() Interrupted on Thread " + Thread.currentThread().name)
            // The exception is swallowed, so the interrupt flag is set again for code higher up
            // the stack to see.
            Thread.currentThread().interrupt()
        } catch (e: ExecutionException) {
            Logger.logError("error on execution", e)
        }
        return null
    }

    /**
     * Example: a 3000 ms wait that runs out logs the timeout, reports it if the SDK is ready, and
     * returns null.
     */
    override fun get(timeout: Long, unit: TimeUnit): T? {
        try {
            return delegate.get(timeout, unit)
        } catch (e: InterruptedException) {
            Logger.logWarning("future.get() Interrupted on Thread  " + Thread.currentThread().name)
            Thread.currentThread().interrupt()
        } catch (e: ExecutionException) {
            Logger.logError("error on execution", e)
        } catch (e: TimeoutException) {
            Logger.logError("error on timeout", e)
            Logger.logWarning("future.get() Timeout on Thread " + Thread.currentThread().name)
            // The timeout is reported only after the SDK holder is initialized. Before that, only
            // a setup hint is logged.
            if (SdkHolder.isInitialized()) {
                SdkHolder.sentryReporter.reportError(
                    "ERROR_THREAD_TIMEOUT",
                    PrivonorException("future.get() Timeout on Thread " + Thread.currentThread().name, e)
                )
            } else {
                Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
        }
        return null
    }
}
