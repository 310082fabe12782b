/*
 * A MortenException subtype that ServiceMirror uses to wrap registration and communication
 * failures raised by its server skeleton.
 */
package org.gardavan.morten.exception;

public class MortenServiceException extends MortenException
{
    public MortenServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MortenServiceException(String message)
    {
        super(message);
    }

    public MortenServiceException(Throwable cause)
    {
        super(cause);
    }
}
