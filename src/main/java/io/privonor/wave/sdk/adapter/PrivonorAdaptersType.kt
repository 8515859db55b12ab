package io.privonor.wave.sdk.adapter

/**
 * The ad networks whose adapters the app can enable; the names equal the networks' bidder names.
 */
enum class PrivonorAdaptersType {
    META,
    MINTEGRAL,
    PANGLE,
    VUNGLE
}
