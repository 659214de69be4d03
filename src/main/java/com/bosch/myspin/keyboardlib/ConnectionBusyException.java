/*
 * Subtype of WifiException, so any catch of WifiException also catches it; it adds only a message
 * constructor.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when a Wi-Fi P2P connection is started while another one is still running.
 */
public class ConnectionBusyException extends WifiException {

    public ConnectionBusyException(final String message) {
        super(message);
    }
}
