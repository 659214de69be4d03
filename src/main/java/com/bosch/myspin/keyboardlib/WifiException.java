/*
 * Checked exception carrying only a message, thrown when a P2P connection start fails.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when a Wi-Fi P2P connection can't be started.
 */
public class WifiException extends Exception {

    public WifiException(final String message) {
        super(message);
    }
}
