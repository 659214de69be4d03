/*
 * Maps the phone's WLAN connection state to the names sent to the head unit. fromState finds the
 * constant for a ConnectionState by a linear search over values(), and getName, from
 * ProtocolValue, gives the wire text. Each constant pairs a wire name, here the same as its own
 * name, with one ConnectionState.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The phones wireless state. This is used to inform the head unit about the WLAN module state
 * change.
 */
public enum PhoneWlanState implements ProtocolValue {
    /**
     * The phones WLAN module is disabled.
     */
    DISABLED("DISABLED", ConnectionState.DISABLED),

    /**
     * The WLAN module is ready.
     */
    READY("READY", ConnectionState.READY),

    /**
     * The phones WLAN module is connected.
     */
    CONNECTED("CONNECTED", ConnectionState.CONNECTED);

    /**
     * The name which will be used when sending the field name via the Myspin protocol.
     */
    private final String name;

    /**
     * The connection state each wire value stands for; each constant maps a different one.
     */
    private final ConnectionState state;

    PhoneWlanState(final String name, final ConnectionState state) {
        this.name = name;
        this.state = state;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return The wireless state for the given state or null if the state couldn't be found.
     */
    public static PhoneWlanState fromState(final ConnectionState state) {
        // The argument must not be null, since equals is called on it. A state without a constant
        // here yields null.
        for (PhoneWlanState wlanState : values()) {
            if (state.equals(wlanState.state)) {
                return wlanState;
            }
        }
        return null;
    }
}
