// Stand-in for the maker's yee library: a remote call failed.
package org.gardavan.yee.exception;

public class RpcException extends CommunicationException {
    public RpcException(String message) {
        super(message);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
