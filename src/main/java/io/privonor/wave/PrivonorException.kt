package io.privonor.wave

/**
 * An exception that carries an optional cause and a mutable tag.
 */
class PrivonorException(
    msg: String = "PrivonorException",
    e: Exception? = null,
    var tag: String = "TRY_OPTIONAL"
) : Exception(msg, e) {
    override fun getLocalizedMessage(): String {
        // Without a cause, the second line of this message reads null.
        return "Error Message: $message \n${cause?.message}"
    }
}
