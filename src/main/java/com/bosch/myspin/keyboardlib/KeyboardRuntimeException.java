/*
 * Unchecked exception for this module that carries only a detail message.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Custom unchecked runtime exceptions
 */
public class KeyboardRuntimeException extends RuntimeException {

    public KeyboardRuntimeException(final String message) {
        super(message);
    }
}
