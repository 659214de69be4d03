/*
 * Checked exception reporting a connection request made while one already exists.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when a connection is requested while one is already established.
 */
public class AlreadyConnectedException extends Exception {

    public AlreadyConnectedException(final String message) {
        super(message);
    }
}
