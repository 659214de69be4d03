/*
 * Checked exception for protocol errors that keeps the offending raw message and a description of
 * the error kind beside the usual message, and prints all three from toString.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Base of the errors of the Bluetooth setup protocol. Keeps the raw message that caused the error
 * and a description of the error kind.
 */
public class ProtocolException extends Exception {

    private final String rawMessage;

    private final String description;

    public ProtocolException(final String message, final String rawMessage, final String description) {
        super(message);
        this.rawMessage = rawMessage;
        this.description = description;
    }

    @Override
    public String toString() {
        // Throwable's toString gives the class name, then ": message" when a message is set. For
        // example, message "bad length", description "header" and raw "0A" print
        // "...ProtocolException: bad length (header) raw: 0A". A null description or raw message
        // prints as "null".
        return super.toString() + " (" + description + ") raw: " + rawMessage;
    }
}
