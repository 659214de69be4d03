package com.bosch.myspin.keyboardlib;

import android.content.Intent;

/**
 * Helper class to manage the auto start of applications.
 */
public final class AppAutoStartManager {
    private Intent autoStartIntent;
    private int autoStartCondition;

    /**
     * Registers the intent of the application to start automatically and its start condition.
     */
    public final void setAutoStartApp(Intent autoStartIntent, int startCondition) {
        logMessage("setAutoStartAppIntent: intent=" + autoStartIntent + ", start condition = " + startCondition);
        // Only conditions 0, 1 and 2 are accepted. Any other value throws and keeps the previous
        // registration.
        if (0 > startCondition || 2 < startCondition) {
            throw new IllegalArgumentException(
                    "Condition in not valid. One of the constants from AppAutoStartManager.Condition must be used.");
        }
        this.autoStartIntent = autoStartIntent;
        autoStartCondition = startCondition;
    }

    /**
     * Check if the registered application should be started.
     */
    public final boolean shouldPerformAutoStart(boolean requiresFocusControl, boolean isRuntimeStart) {
        boolean shouldPerformAutoStart = false;
        // Auto start applies only to a runtime start with a registered intent.
        if (isRuntimeStart && autoStartIntent != null) {
            // condition 0 starts always, 1 only if focus control is required, 2 only if it is not
            if (0 == autoStartCondition || (requiresFocusControl
                    && 1 == autoStartCondition) || (!requiresFocusControl
                    && 2 == autoStartCondition)) {
                shouldPerformAutoStart = true;
            }
        }
        logMessage("shouldPerformAppAutoStart for isRuntimeStart = " + isRuntimeStart + " and requiresFocusControl "
                + requiresFocusControl + " is = " + shouldPerformAutoStart);
        return shouldPerformAutoStart;
    }

    /**
     * Returns the configured auto start intent.
     */
    public final Intent getAutoStartAppIntent() {
        logMessage("getAutoStartAppIntent, will return " + autoStartIntent);
        return autoStartIntent;
    }

    /**
     * Resign the registered application.
     */
    public final void onDeviceDisconnected() {
        logMessage("onDeviceDisconnected");
        // Clearing the intent is enough to stop auto start until setAutoStartApp is called again.
        autoStartIntent = null;
        autoStartCondition = 0;
    }

    /** Log the message with the "AppAutoStartManager" prefix. */
    private void logMessage(String message) {
        MySpinLogger.log(MySpinLogger.LogCategory.ConnLifecycle, "AppAutoStartManager/" + message);
    }
}
