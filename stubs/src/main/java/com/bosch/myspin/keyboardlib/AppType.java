// Stands in for the cloud client library's app type (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Kind of a whitelist app, by its value in the whitelist (0 = not given).
 */
public enum AppType {
    NATIVE(1), VIRTUAL(2), WEB(3);

    private final int value;

    AppType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** @return the type with the given value, or null if there is none */
    public static AppType fromValue(int value) {
        for (AppType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    public static AppType findByValue(int value) {
        return fromValue(value);
    }
}
