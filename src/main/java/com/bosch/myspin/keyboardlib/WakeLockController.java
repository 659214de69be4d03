/*
 * Holds two lock-screen flags read from the service's start bundle, passes them on in a fresh
 * bundle for client apps, and, when the turn-screen-on flag is set, wakes the screen with a timed
 * wake lock. configure must run first; until then, and again after release, both flags are false,
 * so acquire does nothing and getServiceData reports false for both. All methods are synchronized
 * on the instance, so flag updates and the lazily created lock are not interleaved between
 * threads.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.os.PowerManager;

/**
 * Keeps the lock-screen settings of the launcher (turn the screen on, work over the lock screen),
 * hands them to the client apps and wakes the screen when the service starts an activity.
 */
public class WakeLockController {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.MySpinService;

    private static final String EXTRA_SHOULD_TURN_SCREEN_ON = "com.bosch.myspin.EXTRA_SHOULD_TURN_SCREEN_ON";
    private static final String EXTRA_SHOULD_WORK_OVER_LOCK = "com.bosch.myspin.EXTRA_SHOULD_WORK_OVER_LOCK";

    /** How long the screen is held on after an activity start. */
    private static final long WAKE_TIMEOUT_MS = 10000;

    private final PowerManager powerManager;
    private boolean shouldTurnScreenOn;
    private boolean shouldWorkOverLock;
    private PowerManager.WakeLock wakeLock;

    public WakeLockController(PowerManager powerManager) {
        this.powerManager = powerManager;
    }

    /**
     * Reads the settings from the start data of the service.
     */
    public synchronized void configure(Bundle data) {
        // Missing keys default to false, so a bundle without these extras turns both features off.
        shouldTurnScreenOn = data.getBoolean(EXTRA_SHOULD_TURN_SCREEN_ON, false);
        shouldWorkOverLock = data.getBoolean(EXTRA_SHOULD_WORK_OVER_LOCK, false);
    }

    /**
     * Returns the settings for the service data of the client apps.
     */
    public synchronized Bundle getServiceData() {
        Bundle data = new Bundle();
        // The same keys configure reads are written here, so the bundle carries the flags under
        // the names the service start data uses.
        data.putBoolean(EXTRA_SHOULD_TURN_SCREEN_ON, shouldTurnScreenOn);
        data.putBoolean(EXTRA_SHOULD_WORK_OVER_LOCK, shouldWorkOverLock);
        return data;
    }

    /**
     * Wakes the screen for a while if the screen should be turned on.
     */
    @SuppressWarnings("deprecation")
    public synchronized void acquire() {
        // Without the flag, or without a PowerManager, no lock is created or taken.
        if (!shouldTurnScreenOn || powerManager == null) {
            return;
        }
        // The lock is created once and reused by later calls until release drops it.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mySPIN:WakeLock");
        }
        MySpinLogger.logDebug(logCategory, "WakeLockController/acquire");
        // The timed acquire lets the system drop the lock after 10000 ms, ten seconds after an
        // activity start, even if release is never called.
        wakeLock.acquire(WAKE_TIMEOUT_MS);
    }

    /**
     * Releases the wake lock and forgets the settings.
     */
    public synchronized void release() {
        // isHeld is checked because the timed lock may already have expired, and releasing a lock
        // that is not held would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Dropping the lock and both flags makes acquire a no-op until configure is called again.
        wakeLock = null;
        shouldTurnScreenOn = false;
        shouldWorkOverLock = false;
    }
}
