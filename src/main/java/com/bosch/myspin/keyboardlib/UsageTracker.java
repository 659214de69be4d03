/*
 * Creating an instance logs the current wall-clock time as the session start; the object keeps no
 * state.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Marks the start of a session in which the launcher is connected to a vehicle.
 */
public class UsageTracker {

    /**
     * Starts the session now.
     */
    public UsageTracker() {
        MySpinLogger.logInfo(MySpinLogger.LogCategory.UI,
                "UsageTracker: connected session started at " + System.currentTimeMillis());
    }
}
