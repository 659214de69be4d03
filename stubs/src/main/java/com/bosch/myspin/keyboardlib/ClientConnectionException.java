// Stands in for the cloud client library's ClientConnectionException (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when no region URL of the cloud can be reached.
 */
public class ClientConnectionException extends Exception {

    public ClientConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
