/*
 * Maps each Wi-Fi connection type to the text used for it in the IVI protocol.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Wi-Fi connection types the IVI offers in its initialization response.
 */
public enum ConnectionType implements ProtocolValue {
    P2P("P2P"),

    AP("AP");

    /**
     * The protocol text, kept apart from the enum constant name so the two may differ.
     */
    private final String name;

    ConnectionType(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
