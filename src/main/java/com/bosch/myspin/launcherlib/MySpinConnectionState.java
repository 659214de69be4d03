package com.bosch.myspin.launcherlib;

/**
 * The state of the connection to the head unit.
 */
public enum MySpinConnectionState {
    /** The connection is established. */
    CONNECTED,
    /** The MySpinService is bound, the connection is not established yet. */
    CONNECTING,
    /** No connection. */
    DISCONNECTED
}
