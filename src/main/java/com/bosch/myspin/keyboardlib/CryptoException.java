package com.bosch.myspin.keyboardlib;

/**
 * Thrown when an error occurred in the cryptography subsystem.
 */
public class CryptoException extends Exception {
    /**
     * The package-private constructor means only this package creates it. Other callers can only
     * catch it.
     */
    CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
