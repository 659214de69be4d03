/*
 * Checked exception that carries only a message, with no cause or extra state.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when there is no established connection to the IVI.
 */
public class NotConnectedException extends Exception {

    public NotConnectedException(final String message) {
        super(message);
    }
}
