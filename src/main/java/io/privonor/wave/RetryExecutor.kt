/*
 * Runs a blocking gRPC call, retrying with backoff, either on a new thread with the outcome passed
 * to the model's callback, or directly in executeWithRetry.
 */
package io.privonor.wave

import java.io.IOException
import java.util.concurrent.TimeUnit

class RetryExecutor(
    val executor: ExecutorManager
) {
    fun <S : Any, R : Any> submit(
        retryModel: RetryingGrpcCall<S, R>
    ) {
        executor.runOnNewThread(runRetryTask(retryModel))
    }

    @Throws(IOException::class)
    fun <S : Any, R : Any> executeWithRetry(retryModel: RetryingGrpcCall<S, R>): R {
        return try {
            retryModel.grpcCall().executeBlocking(retryModel.request)
        } catch (e: Exception) {
            // At most 3 retries, so 4 attempts in total. The count lives on the model, so reusing
            // a model keeps its earlier retries.
            if (retryModel.retryCount < 3 && retryModel.shouldRetry(e)) {
                val delay = Backoff.backoffDelay(retryModel.retryCount, retryModel.timeoutMs)
                // The sleep blocks the calling thread, which is why submit runs this on a new
                // thread.
                TimeUnit.MILLISECONDS.sleep(delay)
                retryModel.retryCount++
                executeWithRetry(retryModel)
            } else {
                // Failures that are not retryable, or that come after retries run out, are thrown
                // as they are.
                throw e
            }
        }
    }

    private fun <S : Any, R : Any> runRetryTask(retryModel: RetryingGrpcCall<S, R>): () -> Unit {
        return {
            try {
                val result = this.executeWithRetry(retryModel)
                // The callback gets either a result or an exception, never both.
                retryModel.callback.invoke(result, null)
            } catch (e: Exception) {
                retryModel.callback.invoke(null, e)
            }
        }
    }
}
