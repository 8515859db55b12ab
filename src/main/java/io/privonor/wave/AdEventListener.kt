package io.privonor.wave

/**
 * Events of the video player: tracking events, the video start (onAdClosed), its end, skip or
 * failure (onAdLoaded), and a click-through URL (onError).
 */
internal interface AdEventListener {
    fun onEvent(track: TrackingEvent)

    fun onAdClosed()

    fun onAdLoaded()

    fun onError(message: String?)
}
