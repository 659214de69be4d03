package com.bosch.myspin.keyboardlib;

/**
 * Helper exception wrapping a root cause.
 */
public class WrappedKeyboardException extends KeyboardException {

    /**
     * Default constructor.
     */
    public WrappedKeyboardException() {
        // no implementation necessary
    }

    /**
     * Creates an exception with a detail message and the root cause.
     *
     * @param detailMessage the detail message
     * @param throwable     the root cause
     */
    public WrappedKeyboardException(final String detailMessage, final Throwable throwable) {
        // Carries the root cause; the no-argument constructor leaves both message and cause null.
        super(detailMessage, throwable);
    }
}
