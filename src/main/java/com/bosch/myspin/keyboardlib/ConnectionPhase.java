/*
 * Names the phases of the Bluetooth link to the IVI, from transport connection through
 * setup-protocol initialization, plus disabled and unpaired.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phases of the Bluetooth connection with the IVI: the transport connection, then detection and
 * initialization of the setup protocol.
 */
enum ConnectionPhase {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DETECTING,
    INITIALIZING,
    INITIALIZED,
    DISABLED,
    NOT_PAIRED
}
