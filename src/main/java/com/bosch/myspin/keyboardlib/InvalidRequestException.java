/*
 * A checked exception that carries only a message and has no cause.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when a request is not valid or not supported by the protocol in use.
 */
public class InvalidRequestException extends Exception {

    public InvalidRequestException(final String message) {
        super(message);
    }
}
