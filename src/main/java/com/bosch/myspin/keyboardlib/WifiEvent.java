/*
 * States reported to the listener as a P2P connection changes.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Events of the Wi-Fi P2P connection.
 */
public enum WifiEvent {
    CONNECTED,
    DISCONNECTED,
    DISABLED,
    TIMEOUT,
    ERROR
}
