package io.privonor.wave

/**
 * The creative formats a full-screen ad view can show. Declaration order is load-bearing:
 * AdViewModelFactory builds by ordinal, MraidWebViewClient branches on it and MainViewState
 * parcels the name.
 */
internal enum class CreativeFormat { MRAID, VAST, UNKNOWN }
