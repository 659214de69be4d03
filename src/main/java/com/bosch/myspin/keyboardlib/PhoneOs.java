package com.bosch.myspin.keyboardlib;

/**
 * The phone's operating system.
 */
public enum PhoneOs implements ProtocolValue {
    /**
     * These strings are sent on the wire; createInitRequest always sends ANDROID's.
     */
    IOS("iOS"),
    ANDROID("Android");

    /**
     * The name which will be used when sending the field name via the Myspin protocol.
     */
    private final String name;

    PhoneOs(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
