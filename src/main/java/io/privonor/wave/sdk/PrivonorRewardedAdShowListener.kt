package io.privonor.wave.sdk

/**
 * Receives the display events of a rewarded ad, and the reward, on the main thread.
 */
interface PrivonorRewardedAdShowListener : PrivonorAdShowListener {
    /** The user earned the reward; [amount] is null when the placement names none. */
    fun onUserRewarded(amount: Float?)
}
