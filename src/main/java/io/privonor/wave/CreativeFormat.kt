package io.privonor.wave

/**
 * The creative formats a full-screen ad view can show. MainViewState parcels the name.
 */
internal enum class CreativeFormat { MRAID, VAST, UNKNOWN }
