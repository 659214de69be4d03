/*
 * Ties each WLAN state name of the protocol to an IviState and turns a received name back into its
 * constant.
 */
package com.bosch.myspin.keyboardlib;

/**
 * WLAN states of the IVI as named in the protocol, each with its {@link IviState}.
 */
public enum WlanState implements ProtocolValue {
    DISABLED("DISABLED", IviState.DISABLED),

    READY("READY", IviState.READY),

    CONNECTED("CONNECTED", IviState.CONNECTED);

    private final String name;

    private final IviState state;

    WlanState(final String name, final IviState state) {
        this.name = name;
        this.state = state;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return The IVI state this protocol value stands for.
     */
    public IviState getState() {
        return state;
    }

    /**
     * @return The state for the given name or null if there is none.
     */
    public static WlanState fromName(final String name) {
        // The match is exact and case-sensitive, so "ready" or null gives null rather than READY.
        for (WlanState wlanState : values()) {
            if (wlanState.name.equals(name)) {
                return wlanState;
            }
        }
        return null;
    }
}
