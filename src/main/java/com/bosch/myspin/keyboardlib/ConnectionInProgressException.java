/*
 * A checked exception that extends Exception directly, not WifiException, and carries only a
 * message.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when a connection is requested while another one is being established.
 */
public class ConnectionInProgressException extends Exception {

    public ConnectionInProgressException(final String message) {
        super(message);
    }
}
