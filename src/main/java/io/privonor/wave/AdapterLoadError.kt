package io.privonor.wave

/**
 * A network's load error, with the network's own code and message.
 */
class AdapterLoadError(
    errorCode: String?,
    errorMessage: String?,
    cause: Throwable? = null
) : AdapterException(errorCode, errorMessage, cause)
