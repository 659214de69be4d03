/*
 * Keeps three static flags, allowed, requested and connected, and recomputes after each change
 * whether head-unit detection should run. Only when all three permit it is WlanCore started; in
 * every other case ConnectionDetectorService is stopped. The application context from the latest
 * call that passes a Context lets setConnected act without one. Until such a call has happened,
 * setConnected only records its flag.
 */
package com.bosch.myspin.wlan;

import android.content.Context;
import android.content.Intent;

import com.bosch.myspin.serverimpl.connection.detector.ConnectionDetectorService;

/**
 * Switches the WLAN side of the launcher: the network detection of the head unit. It runs while
 * WLAN connections are allowed (auto connect), requested and no head unit is connected.
 */
public final class WlanHelper {

    /**
     * This is set by update. It stays null until enable, disable or setEnabled has run once.
     */
    private static Context appContext;

    private static boolean allowed;

    private static boolean requested;

    private static boolean connected;

    private WlanHelper() {
    }

    /**
     * Allows WLAN connections.
     */
    public static void enable(Context context) {
        allowed = true;
        update(context);
    }

    /**
     * Forbids WLAN connections and stops the detection.
     */
    public static void disable(Context context) {
        allowed = false;
        update(context);
    }

    /**
     * Requests the detection to run or to stop.
     */
    public static void setEnabled(Context context, boolean enabled) {
        requested = enabled;
        update(context);
    }

    /**
     * Tells whether a head unit is connected; no detection runs meanwhile.
     */
    public static void setConnected(boolean isConnected) {
        connected = isConnected;
        // Example: setConnected(false) before any enable call stores the flag and returns. A later
        // enable then sees connected as false when it decides.
        if (appContext != null) {
            update(appContext);
        }
    }

    private static void update(Context context) {
        // The application context is kept, not the caller's, because this static field outlives
        // any activity or service that passes itself in.
        appContext = context.getApplicationContext();
        // Example: allowed and requested are true and connected is true, so the detector is
        // stopped. When setConnected(false) follows, the same check starts it again.
        if (allowed && requested && !connected) {
            WlanCore.getInstance().start(appContext);
        } else {
            // stopService has no effect when nothing is running, so any update that does not start
            // can stop without checking first.
            appContext.stopService(new Intent(appContext, ConnectionDetectorService.class));
        }
    }
}
