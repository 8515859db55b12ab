package io.privonor.wave.sdk

/**
 * What the app knows of its user. An UNKNOWN gender or a null birth year leaves the stored value
 * unchanged.
 */
data class PrivonorUserProfile(
    val gender: PrivonorGender = PrivonorGender.UNKNOWN,
    val birthYear: Int? = null
)
