package com.bosch.myspin.keyboardlib;

/**
 * The phones error enums.
 */
public enum ErrorCode implements ProtocolValue {
    /**
     * Initialisation between the phone and the head unit failed.
     */
    INIT_FAILED("INIT_FAILED", null),

    /**
     * Unsupported version.
     */
    UNSUPPORTED_VERSION("UNSUPPORTED_VERSION", null),

    /**
     * The connection was closed.
     */
    CLOSE("CLOSE", null),

    /**
     * The phone is connected to the wrong WLAN.
     */
    WRONG_WLAN("WRONG_WLAN", ConnectionError.WRONG_WLAN),

    /**
     * Unauthorised connection.
     */
    UNAUTHORISED("UNAUTHORISED", ConnectionError.UNAUTHORISED),

    /**
     * The user denied the join request.
     */
    USER_DENIED_JOIN("USER_DENIED_JOIN", ConnectionError.USER_DENIED_JOIN),


    /**
     * An internal error occurred.
     */
    INTERNAL("INTERNAL", ConnectionError.INTERNAL),

    /**
     * A timeout occurred.
     */
    TIMEOUT("TIMEOUT", ConnectionError.TIMEOUT),

    /**
     * Other or unknown error.
     */
    UNKNOWN("UNKNOWN", ConnectionError.UNKNOWN);

    /**
     * The name which will be used when sending the field name via the Myspin protocol.
     */
    private final String name;

    /**
     * Null for INIT_FAILED, UNSUPPORTED_VERSION and CLOSE, which have no connection error
     * counterpart, so fromConnectionError can never return them.
     */
    private final ConnectionError connectionError;

    ErrorCode(final String name, final ConnectionError connectionError) {
        this.name = name;
        this.connectionError = connectionError;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return The error code for the given connection error or null if the error code could not be
     * found.
     */
    public static ErrorCode fromConnectionError(final ConnectionError connectionError) {
        // The argument must not be null, since equals is called on it. Each ConnectionError
        // appears on at most one constant, so the first match is the only one. Any other value
        // yields null.
        for (ErrorCode errorCode : values()) {
            if (connectionError.equals(errorCode.connectionError)) {
                return errorCode;
            }
        }
        return null;
    }
}
