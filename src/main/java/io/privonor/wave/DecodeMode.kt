package io.privonor.wave

/**
 * How a TC string is decoded: LAZY leaves each field until it is first read.
 */
internal enum class DecodeMode {
    LAZY
}
