/*
 * Checked exception carrying only a message text, with no cause.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when a protocol message couldn't be created.
 */
public class MessageCreationException extends Exception {

    public MessageCreationException(final String message) {
        super(message);
    }
}
