package io.privonor.wave

/**
 * Severity of a report. SentryEvent writes the name as the event's "level".
 */
internal enum class LogLevel {
    FATAL,
    ERROR,
    WARNING,
}
