package com.bosch.myspin.keyboardlib;

/**
 * State of the bluetooth connection.
 */
public enum BluetoothConnectionState {
    /** Bluetooth is disabled. */
    DISABLED,
    /** Bluetooth is enabled, but the device is not paired. */
    NOT_PAIRED,
    /** There is no connection to an IVI. */
    DISCONNECTED,
    /** There is a bluetooth connection to an IVI. */
    CONNECTED,
}
