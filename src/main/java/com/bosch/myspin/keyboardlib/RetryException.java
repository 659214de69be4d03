/*
 * Checked exception that carries only a message and no cause.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when a Wi-Fi connection can't be reset for a retry.
 */
public class RetryException extends Exception {

    public RetryException(final String message) {
        super(message);
    }
}
