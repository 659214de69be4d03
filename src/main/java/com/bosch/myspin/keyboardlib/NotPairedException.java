/*
 * Checked exception with only a message, and no cause or further state.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when the phone is not paired with the IVI.
 */
public class NotPairedException extends Exception {

    public NotPairedException(final String message) {
        super(message);
    }
}
