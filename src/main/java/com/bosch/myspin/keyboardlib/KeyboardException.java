package com.bosch.myspin.keyboardlib;

/**
 * Super class for all custom checked exceptions in this module.
 */
public class KeyboardException extends Exception {

    /**
     * Package-private, so only classes in this package can use the no-message and cause-taking
     * constructors.
     */
    KeyboardException() {
    }

    public KeyboardException(final String detailMessage) {
        super(detailMessage);
    }

    KeyboardException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }
}
