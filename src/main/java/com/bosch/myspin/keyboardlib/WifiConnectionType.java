/*
 * Maps each offered pairing of ConnectionType and AuthenticationType to one constant, and finds
 * the constant for a pair of protocol names.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The Wi-Fi connection the IVI offers, made of its connection and authentication type.
 */
public enum WifiConnectionType {
    P2P_PBC(ConnectionType.P2P, AuthenticationType.PBC),

    P2P_PIN(ConnectionType.P2P, AuthenticationType.PIN),

    AP_PSK(ConnectionType.AP, AuthenticationType.PSK);

    private final ConnectionType connectionType;

    private final AuthenticationType authenticationType;

    WifiConnectionType(final ConnectionType connectionType, final AuthenticationType authenticationType) {
        this.connectionType = connectionType;
        this.authenticationType = authenticationType;
    }

    /**
     * @return The connection for the given protocol names, or null if the pair is not supported.
     */
    public static WifiConnectionType fromValues(final String connectionType, final String authenticationType) {
        // Both names must equal the constant's getName values exactly; the first match in
        // declaration order wins, and a null, unknown or unlisted pair such as AP with PIN gives
        // null.
        for (WifiConnectionType type : values()) {
            if (type.connectionType.getName().equals(connectionType)
                    && type.authenticationType.getName().equals(authenticationType)) {
                return type;
            }
        }
        return null;
    }
}
