// Stand-in for the maker's yee library: the hub can't be reached.
package org.gardavan.yee.exception;

public class ConnectionException extends CommunicationException {
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
