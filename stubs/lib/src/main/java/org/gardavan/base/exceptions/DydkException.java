// Stand-in for the maker's base library: the checked base exception.
package org.gardavan.base.exceptions;

public class DydkException extends Exception {
    public DydkException(String message, Throwable cause) {
        super(message, cause);
    }

    public DydkException(String message) {
        super(message);
    }

    public DydkException(Throwable cause) {
        super(cause);
    }
}
