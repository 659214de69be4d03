/*
 * Reasons why the Bluetooth connection to the IVI was closed, from unknown and disabled to timeout
 * and unsupported protocol or options.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Reasons why the Bluetooth connection to the IVI was closed.
 */
public enum BluetoothCloseReason {
    UNKNOWN,
    DISABLED,
    NOT_PAIRED,
    INITIALIZATION_FAILED,
    CLOSE,
    TIMEOUT,
    UNSUPPORTED_PROTOCOL_VERSION,
    UNSUPPORTED_CONNECTION_OPTIONS
}
