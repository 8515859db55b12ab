package io.privonor.wave.sdk

/**
 * The user's gender; [gender] is the value stored and sent with ad requests.
 */
enum class PrivonorGender(val gender: String) {
    MALE("male"),
    FEMALE("female"),
    OTHER("other"),
    UNKNOWN("unknown")
}
