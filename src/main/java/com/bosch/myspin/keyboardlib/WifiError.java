/*
 * Reasons attached to an ERROR WifiEvent, from a busy adapter to discovery failures.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Reasons that come with a Wi-Fi P2P ERROR event.
 */
public enum WifiError {
    ADAPTER_BUSY,
    CONNECT_ERROR,
    WRONG_PEER,
    DISCOVERY_NOT_STARTED,
    DISCOVERY_NOT_STOPPED
}
