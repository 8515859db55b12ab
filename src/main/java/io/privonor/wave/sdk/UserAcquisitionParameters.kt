package io.privonor.wave.sdk

import java.util.Date

/**
 * Where the user was acquired from, sent with ad requests.
 */
class UserAcquisitionParameters(
    val network: String?,
    val channel: String?,
    val subId: String?,
    val installedAt: Date?
) {
    /** The install time in milliseconds, 0 when unknown. */
    val installedAtMilli: Long get() = installedAt?.time ?: 0L
}
