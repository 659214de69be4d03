/*
 * Wi-Fi authentication types; getName returns the protocol names PBC, PIN and PSK.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Wi-Fi authentication types the IVI offers in its initialization response.
 */
public enum AuthenticationType implements ProtocolValue {
    PBC("PBC"),

    PIN("PIN"),

    PSK("PSK");

    private final String name;

    AuthenticationType(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
