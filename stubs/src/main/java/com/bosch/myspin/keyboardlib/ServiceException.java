// Stands in for the cloud client library's ServiceException (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when the cloud answers a request with an error status.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
