/*
 * Outcome of an ad operation: a success flag, empty, a failure with its exception, or playback
 * progress.
 */
package io.privonor.wave

internal sealed class AdResult {
    class Success(val value: Boolean) : AdResult()
    object Empty : AdResult()
    class Failure(val exception: Exception) : AdResult()
    class Progress(val current: Int, val duration: Int) : AdResult()
}
