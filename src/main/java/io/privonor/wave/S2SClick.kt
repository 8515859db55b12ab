/*
 * Pairs a click URL with the callback that receives its ClickResponse.
 */
package io.privonor.wave

import io.privonor.wave.api.s2s_wrapper.service.v1.ClickResponse

data class S2SClick(
    val url: String,
    val response: (ClickResponse) -> Unit
) : AdMarker
