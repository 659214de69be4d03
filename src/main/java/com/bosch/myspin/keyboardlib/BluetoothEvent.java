/*
 * Bluetooth connection events, from connecting to disconnected, not paired and disabled.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Events of the Bluetooth connection to the IVI.
 */
public enum BluetoothEvent {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    NOT_PAIRED,
    DISABLED
}
