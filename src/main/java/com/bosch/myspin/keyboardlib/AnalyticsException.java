package com.bosch.myspin.keyboardlib;

/**
 * Exception indicating a failed analytics operation.
 */
public class AnalyticsException extends KeyboardException {
    /**
     * Checked exception for failed analytics operations.
     */
    public AnalyticsException(final String message) {
        super(message);
    }
}
