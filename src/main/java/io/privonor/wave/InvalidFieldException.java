package io.privonor.wave;

/**
 * Error for an invalid field; callers can catch it as EncodingException.
 */
public class InvalidFieldException extends EncodingException
{
    /**
     * Constructor with message.
     * @param message -  message
     */
    public InvalidFieldException(String message)
    {
        super(message);
    }

}
