/*
 * Maps the integer connection states to fixed names for log output; it holds no state and cannot
 * be instantiated.
 */
package com.bosch.myspin.serversdk;

/**
 * Readable names of the connection states of the MySpinService, for logging.
 */
public final class ConnectionStateNames {

    private ConnectionStateNames() {
    }

    /**
     * Returns the name of the given connection state.
     */
    public static String getName(int state) {
        // State 1 and any other unlisted value fall to the default, e.g. 1 gives "UNKNOWN_STATE:
        // [1]".
        switch (state) {
            case 0:
                return "STATE_IDLE";
            case 2:
                return "STATE_CONNECTING";
            case 3:
                return "STATE_CONNECTED";
            case 4:
                return "STATE_PROTOCOL_CONNECTED";
            case 5:
                return "STATE_SERVICE_STARTED";
            default:
                return "UNKNOWN_STATE: [" + state + "]";
        }
    }
}
