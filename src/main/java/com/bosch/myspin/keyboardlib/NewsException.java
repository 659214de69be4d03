package com.bosch.myspin.keyboardlib;

/**
 * Exception indicating a failed news operation.
 */
public class NewsException extends KeyboardException {
    /**
     * Checked exception for failed news operations.
     */
    public NewsException(final String message) {
        super(message);
    }
}
