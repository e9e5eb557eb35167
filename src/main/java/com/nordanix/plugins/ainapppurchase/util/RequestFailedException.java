package com.nordanix.plugins.ainapppurchase.util;

/**
 * A store request that did not succeed.
 */
public class RequestFailedException extends Exception {

    public RequestFailedException(String message) {
        super(message);
    }

    public RequestFailedException(Throwable cause) {
        super(cause);
    }
}
