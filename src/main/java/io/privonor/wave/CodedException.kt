/*
 * Builds its message from the code and the details; for example, code 5 with null details gives
 * "code: 5, ".
 */
package io.privonor.wave

class CodedException(
    code: Int = 0,
    details: String?,
    cause: Exception? = null
) : Exception("code: $code, ${details ?: ""}", cause)
