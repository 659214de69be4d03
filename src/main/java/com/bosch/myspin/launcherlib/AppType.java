/*
 * Gives each app kind its fixed whitelist number, 1 to 3, and maps a number back to its kind.
 */
package com.bosch.myspin.launcherlib;

/**
 * The kind of an app.
 */
public enum AppType {
    /** An app installed on the phone. */
    NATIVE(1),
    /** An app built into the launcher. */
    VIRTUAL(2),
    /** A web app shown in the html container. */
    WEB(3);

    private final int value;

    AppType(int value) {
        this.value = value;
    }

    /**
     * @return the whitelist value of the type
     */
    public int getValue() {
        return value;
    }

    /**
     * Get the type of a whitelist value.
     *
     * @param value the whitelist value
     * @return the type, or null if unknown
     */
    public static AppType fromValue(int value) {
        // Searches the three constants in order; a value such as 0 or 4 gives null, so callers
        // must handle an unknown type.
        for (AppType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
