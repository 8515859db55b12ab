package io.privonor.wave;

/**
 * Thrown if a read was attempted past the end of the underlying buffer.
 */
public class ReadBoundsException extends EncodingException
{
    /**
     * Constructor with message.
     * @param message - reason for error
     */
    public ReadBoundsException(String message)
    {
        // BitReader.checkBounds passes the byte count, start index and buffer length in this
        // message.
        super(message);
    }
}
