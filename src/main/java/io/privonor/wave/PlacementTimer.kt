package io.privonor.wave

import android.os.Handler
import android.os.Looper

/**
 * A Handler on the calling thread's looper, or on the main looper if that thread has none, which
 * calls callback with the placement id once the delay has run out.
 */
class PlacementTimer(
    private val placementId: String,
    private val delayMillis: Long,
    var callback: (String) -> Unit
) : Handler(Looper.myLooper() ?: Looper.getMainLooper()) {

    var startTimeMillis: Long = 0
    var elapsedMillis: Long = 0
    val expireRunnable = Runnable {
        callback.invoke(placementId)
    }

    /**
     * startTimer uses this check so that it never posts a second expiry while one is already
     * queued on this handler.
     */
    fun isIdle(): Boolean = !hasMessages(0)

    @Synchronized
    fun startTimer() {
        if (delayMillis <= 0L) {
            return // no-op if expire time is invalid
        }

        if (isIdle()) {
            // A positive elapsedMillis shortens the wait. For example, a delay of 30000 with 12000
            // already elapsed posts the expiry after 18000. Elapsed time is then reset and the
            // start time is recorded.
            val remainingTime = delayMillis - elapsedMillis

            startTimeMillis = System.currentTimeMillis()
            elapsedMillis = 0

            postDelayed(expireRunnable, remainingTime)
        }
    }
}
