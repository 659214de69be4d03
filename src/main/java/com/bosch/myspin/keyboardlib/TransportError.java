package com.bosch.myspin.keyboardlib;

/**
 * Possible error for Bluetooth transport.
 */
public enum TransportError {
    /** Bluetooth is disabled. */
    DISABLED,
    /** Bluetooth is enabled, but the device is not paired. */
    NOT_PAIRED,
    /** Internal error */
    INTERNAL,
}
