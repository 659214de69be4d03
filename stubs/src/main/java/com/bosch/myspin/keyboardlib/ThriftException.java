// Stands in for the cloud client library's ThriftException (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when a cloud struct can't be written or read, or a whitelist update is refused.
 */
public class ThriftException extends Exception {

    public ThriftException(String message) {
        super(message);
    }

    public ThriftException(String message, Throwable cause) {
        super(message, cause);
    }
}
