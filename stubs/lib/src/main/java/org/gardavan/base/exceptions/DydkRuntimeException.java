// Stand-in for the maker's base library: the unchecked base exception.
package org.gardavan.base.exceptions;

public class DydkRuntimeException extends RuntimeException {
    public DydkRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DydkRuntimeException(String message) {
        super(message);
    }

    public DydkRuntimeException(Throwable cause) {
        super(cause);
    }
}
