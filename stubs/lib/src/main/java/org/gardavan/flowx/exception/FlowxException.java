// Stand-in for the maker's flowx library: the checked flow exception.
package org.gardavan.flowx.exception;

public class FlowxException extends Exception {
    public FlowxException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowxException(String message) {
        super(message);
    }
}
