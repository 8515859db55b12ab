/*
 * Enumerates the MRAID commands, each paired with its string name, plus an UNKNOWN entry.
 */
package io.privonor.wave

internal enum class MraidCommand(val command: String) {
    CLOSE("close"),
    EXPAND("expand"),
    OPEN("open"),
    RESIZE("resize"),
    PLAY_VIDEO("playVideo"),
    STORE_PICTURE("storePicture"),
    SET_ORIENTATION_PROPERTIES("setOrientationProperties"),
    UNKNOWN("");

    companion object
}
