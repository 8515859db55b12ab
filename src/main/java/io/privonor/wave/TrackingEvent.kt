/*
 * A named tracking event with its URLs, empty by default; both are open for subclasses to
 * override.
 */
package io.privonor.wave

internal open class TrackingEvent(
    open val event: String,
    open val urls: List<String> = emptyList<String>()
)
