package io.privonor.wave

import android.util.Log

object Logger {

    private const val TAG = "PrivonorWave"

    // Only info and error messages are written; the other levels produce no output.
    fun logTrace(msg: String = "", throwable: Throwable? = null, tag: String = TAG) {
    }

    fun logVerbose(msg: String, throwable: Throwable? = null, tag: String = TAG) {
    }

    fun logDebug(msg: String, throwable: Throwable? = null, tag: String = TAG) {
    }

    fun logWarning(msg: String, throwable: Throwable? = null, tag: String = TAG) {
    }

    fun logException(msg: String, throwable: Throwable? = null, tag: String = TAG) {
    }

    fun logThrowable(throwable: Throwable?, tag: String = TAG) {
    }

    /**
     * Writes only when the "PrivonorWave" tag is loggable at INFO.
     */
    fun logInfo(msg: String) {
        if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, msg)
    }

    /**
     * The message and stack trace also pass through logInfo. Log.e below writes whatever the tag's
     * level.
     */
    fun logError(msg: String, tr: Throwable? = null) {
        logInfo(msg)
        tr?.let { logInfo(it.stackTraceToString()) }
        Log.e(TAG, msg, tr)
    }
}
