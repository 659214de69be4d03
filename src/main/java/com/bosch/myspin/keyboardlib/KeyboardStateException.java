package com.bosch.myspin.keyboardlib;

/**
 * An exception that is thrown if the keyboard is in a state that is not expected.
 */
public class KeyboardStateException extends RuntimeException {
    /**
     * Constructs a custom KeyboardStateException with the specified detail message.
     *
     * @param message the detail message
     */
    public KeyboardStateException(final String message) {
        // Unchecked, unlike the KeyboardException family, so callers need not declare it.
        super(message);
    }
}
