/*
 * Runtime counterpart of MortenException; ServiceMirror uses it to rethrow a
 * MortenServiceException from open() and from the lazy node lookup, where no checked type is
 * declared.
 */
package org.gardavan.morten.exception;

import org.gardavan.base.exceptions.DydkRuntimeException;

public class MortenRuntimeException extends DydkRuntimeException
{
    public MortenRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MortenRuntimeException(String message)
    {
        super(message);
    }

    public MortenRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
