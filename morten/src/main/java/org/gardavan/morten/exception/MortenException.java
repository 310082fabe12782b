/*
 * Exception type for the morten module that carries a message, a cause, or both, and passes each
 * unchanged to DydkException.
 */
package org.gardavan.morten.exception;

import org.gardavan.base.exceptions.DydkException;

public class MortenException extends DydkException
{
    public MortenException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MortenException(String message)
    {
        super(message);
    }

    public MortenException(Throwable cause)
    {
        super(cause);
    }
}
