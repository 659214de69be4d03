/*
 * Launch outcomes with fixed wire integers; getStatus reads the stored value, not ordinal(), so
 * reordering the constants keeps the values sent.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Result of an app start requested by the head unit.
 */
public enum AppLaunchStatus {
    Success(0),
    NotAllowed(1),
    NotInstalled(2);

    private final int status;

    AppLaunchStatus(int status) {
        this.status = status;
    }

    /** The value sent to the head unit. */
    public int getStatus() {
        return status;
    }
}
