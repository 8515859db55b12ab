package io.privonor.wave;

/**
 * Error for an invalid value; callers can catch it as EncodingException.
 */
public class InvalidValueException extends EncodingException
{
    /**
     * Constructor with message.
     * @param message -  message
     */
    public InvalidValueException(String message)
    {
        super(message);
    }
}
