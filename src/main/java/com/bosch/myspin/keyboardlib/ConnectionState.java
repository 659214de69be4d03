/*
 * WLAN state of the phone: off, on but unconnected, or connected.
 */
package com.bosch.myspin.keyboardlib;

/**
 * WLAN state of the phone.
 */
public enum ConnectionState {
    DISABLED,
    READY,
    CONNECTED
}
