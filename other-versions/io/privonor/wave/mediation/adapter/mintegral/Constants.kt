/*
 * Holds fixed message text that the Mintegral adapters put into failure exceptions, such as a
 * missing unit id.
 */
package io.privonor.wave.mediation.adapter.mintegral

internal object Constants {
    const val AD_NOT_READY_ERROR_MESSAGE = "Ad is not ready to be displayed"
    const val NO_UNIT_ID_LOAD_ERROR_MESSAGE = "Unit id not provided"
}
