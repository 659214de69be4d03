/*
 * The WLAN states the IVI reports.
 */
package com.bosch.myspin.keyboardlib;

/**
 * WLAN state of the IVI.
 */
public enum IviState {
    DISABLED,
    READY,
    CONNECTED
}
