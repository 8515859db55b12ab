package io.privonor.wave

/**
 * Events of the video player: tracking events, the video start (onVideoStarted), its end, skip or
 * failure (onVideoEnded), and a click-through URL (onClickThrough).
 */
internal interface AdEventListener {
    fun onEvent(track: TrackingEvent)

    fun onVideoStarted()

    fun onVideoEnded()

    fun onClickThrough(url: String?)
}
