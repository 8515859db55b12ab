package io.privonor.wave

import android.os.Handler
import android.os.Looper
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs tasks on the main thread: at once when already there, else posted to the main looper.
 * Running at once matters: a main-thread caller waiting on the returned future would otherwise
 * wait for its own queue. It cannot be shut down.
 */
internal class MainThreadExecutor : AbstractExecutorService() {

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun execute(command: Runnable) {
        if (isMainThread()) {
            command.run()
        } else {
            handler.post(command)
        }
    }

    override fun shutdown() {
    }

    override fun shutdownNow(): MutableList<Runnable> = mutableListOf()

    override fun isShutdown(): Boolean = false

    override fun isTerminated(): Boolean = false

    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean = false
}
