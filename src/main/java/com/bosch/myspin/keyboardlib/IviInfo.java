/*
 * Holds two immutable values taken from the IVI's initialization response: its customer ID and the
 * Bluetooth setup protocol version.
 */
package com.bosch.myspin.keyboardlib;

/**
 * What the IVI tells about itself in its initialization response.
 */
public class IviInfo {

    /**
     * Versions of the Bluetooth setup protocol.
     */
    public enum ProtocolVersion {
        V2,
        V3
    }

    private final String customerId;

    private final ProtocolVersion protocolVersion;

    public IviInfo(final String customerId, final ProtocolVersion protocolVersion) {
        this.customerId = customerId;
        this.protocolVersion = protocolVersion;
    }

    /**
     * @return The customer ID the IVI sent, which names the device.
     */
    public String getDeviceName() {
        // Returns the customer ID unchanged, because it serves as the device's name.
        return customerId;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }
}
