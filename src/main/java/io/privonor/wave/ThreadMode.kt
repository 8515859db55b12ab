package io.privonor.wave

/**
 * Only three modes exist, so a when over them needs no else branch.
 */
internal enum class ThreadMode {
    IO,
    Default,
    MainThread
}
