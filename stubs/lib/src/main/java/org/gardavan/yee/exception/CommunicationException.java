// Stand-in for the maker's yee library: base of its checked exceptions.
package org.gardavan.yee.exception;

public class CommunicationException extends Exception {
    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
