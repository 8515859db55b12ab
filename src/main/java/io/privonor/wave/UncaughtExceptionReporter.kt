/*
 * Wraps an earlier uncaught-exception handler. When the SDK is initialized, it reports the crash
 * as FATAL through sdk.sentryReporter if any frame anywhere in the cause chain has a class name
 * starting with "io.privonor". When the SDK is not initialized, it only logs a hint. Either way,
 * the exception is then passed to the wrapped handler.
 */
package io.privonor.wave

import android.util.Log

internal class UncaughtExceptionReporter(private val previousHandler: Thread.UncaughtExceptionHandler?) :
    Thread.UncaughtExceptionHandler {

    private companion object {
        const val REPORTER_KEY = "UNCAUGHT_EXCEPTION"
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        SdkHolder.let { sdk ->
            if (sdk.isInitialized()) {
                var cause: Throwable? = e
                var referencesIntegration = false
                // Walks the whole cause chain. The break only leaves the frame loop, so later
                // causes are still scanned. A crash is reported only if some frame's class name
                // starts with "io.privonor".
                while (cause != null) {
                    for (stackTraceElement: StackTraceElement in cause.stackTrace) {
                        if (stackTraceElement.className.startsWith("io.privonor")) {
                            referencesIntegration = true
                            break
                        }
                    }
                    cause = cause.cause
                }
                if (referencesIntegration) {
                    // The top-level throwable e is reported, not the cause in which the matching
                    // frame was found.
                    sdk.sentryReporter.reportError(
                        title = REPORTER_KEY,
                        throwable = e,
                        level = LogLevel.FATAL
                    )
                }
            } else if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                Log.i(
                    "PrivonorWave",
                    "Please make sure you call PrivonorWave.initialize(applicationContext);"
                )
            }
        }
        // Runs last, after any reporting, so the wrapped handler still sees every exception; it is
        // skipped when there was no earlier handler.
        previousHandler?.uncaughtException(t, e)
    }
}
