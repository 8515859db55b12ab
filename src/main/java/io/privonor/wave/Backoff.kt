/*
 * Computes an exponential retry delay, base times two to the attempt, capped at maxDelay.
 */
package io.privonor.wave

import kotlin.math.pow

object Backoff {
    fun backoffDelay(attempt: Int, base: Long, maxDelay: Long = 10_000): Long {
        val delay = base * 2.0.pow(attempt.toDouble()).toLong()
        return delay.coerceAtMost(maxDelay)
    }
}
