/*
 * Maps the error names of the IVI notification to constants, each paired with the application
 * error it becomes, or with null when the connection ends instead.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Errors the IVI sends in its error notification. INIT_FAILED and CLOSE end the connection,
 * the others are passed on to the application as {@link IviErrorCode}.
 */
public enum ErrorNotificationType implements ProtocolValue {
    INIT_FAILED("INIT_FAILED", null),

    CLOSE("CLOSE", null),

    UNKNOWN("UNKNOWN", IviErrorCode.UNKNOWN),

    INTERNAL("INTERNAL", IviErrorCode.INTERNAL),

    NOT_CONNECTED("NOT_CONNECTED", IviErrorCode.NOT_CONNECTED);

    /**
     * The protocol text matched by fromName; it equals the constant's own name for every constant
     * here.
     */
    private final String name;

    private final IviErrorCode errorCode;

    ErrorNotificationType(final String name, final IviErrorCode errorCode) {
        this.name = name;
        this.errorCode = errorCode;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return The error passed to the application, or null for INIT_FAILED and CLOSE.
     */
    public IviErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * @return The type for the given name or null if there is none.
     */
    public static ErrorNotificationType fromName(final String name) {
        // Linear scan over the five constants; a null argument matches nothing, because equals is
        // called on the stored name, so null is returned.
        for (ErrorNotificationType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
