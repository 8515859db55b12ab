/*
 * Three constants, IO, Default and MainThread, with no behavior attached.
 */
package io.privonor.wave

enum class ThreadMode {
    IO,
    Default,
    MainThread
}
