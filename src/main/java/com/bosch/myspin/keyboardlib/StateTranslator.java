/*
 * Maps the transport errors and connection phases into the close reasons and events reported to
 * listeners. Both are static lookups with no state. The setup phases between the ends all collapse
 * into CONNECTING.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Translates the transport and connection phases of {@link BluetoothConnection} into the values
 * reported to its {@link IviEventListener}.
 */
final class StateTranslator {

    private StateTranslator() {
    }

    /**
     * @return The close reason for a transport error, or null for none.
     */
    static BluetoothCloseReason toCloseReason(final TransportError error) {
        if (error == null) {
            // No error means no close reason.
            return null;
        }
        switch (error) {
            case DISABLED:
                return BluetoothCloseReason.DISABLED;
            case NOT_PAIRED:
                return BluetoothCloseReason.NOT_PAIRED;
            default:
                // Any other error is reported as UNKNOWN.
                return BluetoothCloseReason.UNKNOWN;
        }
    }

    /**
     * @return The event reported for a phase. The phases of a running setup are all CONNECTING.
     */
    static BluetoothEvent toConnectionEvent(final ConnectionPhase phase) {
        // phase must not be null: switching on a null enum throws a NullPointerException, unlike
        // toCloseReason, which checks for null.
        switch (phase) {
            case DISCONNECTED:
                return BluetoothEvent.DISCONNECTED;
            case DISABLED:
                return BluetoothEvent.DISABLED;
            case NOT_PAIRED:
                return BluetoothEvent.NOT_PAIRED;
            case INITIALIZED:
                // INITIALIZED is the only phase reported as CONNECTED.
                return BluetoothEvent.CONNECTED;
            default:
                return BluetoothEvent.CONNECTING;
        }
    }
}
