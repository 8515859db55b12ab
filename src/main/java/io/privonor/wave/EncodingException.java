package io.privonor.wave;

/**
 * Base class of the consent string errors.
 */
public class EncodingException extends RuntimeException
{
    /**
     * Constructor with message.
     * @param message -  message
     */
    public EncodingException(String message)
    {
        // Unchecked, so encoding and read methods need not declare it.
        super(message);
    }

}
