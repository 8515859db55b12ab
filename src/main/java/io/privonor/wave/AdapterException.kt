package io.privonor.wave

/**
 * An error raised by an ad-network adapter; [errorCode] is the network's code, if any.
 */
open class AdapterException(
    message: String?,
    cause: Throwable? = null,
    errCode: String? = null
) : Exception(message, cause) {

    val errorCode: String? = errCode

    constructor(errorCode: String?, errorMessage: String?, cause: Throwable?) : this(
        errorMessage,
        cause,
        errorCode
    )
}
