// Stand-in for the maker's yee library: a registration failed.
package org.gardavan.yee.exception;

public class RegistrationException extends CommunicationException {
    public RegistrationException(String message) {
        super(message);
    }

    public RegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
