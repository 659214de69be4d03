package com.bosch.myspin.keyboardlib;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Feature that allows application to display its UI window over the lock screen.
 */
public class AppOverLockScreenFeature {

    private static final MySpinLogger.LogCategory LOG_COMPONENT = MySpinLogger.LogCategory.AppOverLockScreen;

    /**
     * Replaced with fresh defaults on deinitialize, so options from one session don't carry into
     * the next.
     */
    private ScreenSettings settings = new ScreenSettings();
    private boolean initialized;

    /**
     * Weak so a finished activity can still be collected.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);

    /**
     * Calculates android SDK specific flags for window layout to make it visible over the
     * lock screen.
     * @return android SDK specific flags for window layout to make it visible over the lock screen.
     */
    public int getAppOverLockScreenFlags() {
        // Every accessor except onActivityResumed requires initialize first.
        if (!initialized) {
            throw new IllegalStateException("AppOverLockScreenFeature must be initialized before using getAppOverLockScreenFlags");
        }
        final boolean isApi26OrHigher = Build.VERSION.SDK_INT >= 26;
        return Configurator.getAppOverLockScreenFlags(
                settings.shouldTurnScreenOn,
                settings.shouldWorkOverLock,
                isApi26OrHigher);
    }

    /**
     * Asks the user to unlock the lock screen.
     */
    public void dismissKeyguard(Activity onActivity) {
        if (!initialized) {
            throw new IllegalStateException("AppOverLockScreenFeature must be initialized before using dismissKeyguard");
        }
        final boolean isApi26OrHigher = Build.VERSION.SDK_INT >= 26;
        Configurator.dismissKeyguard(
                onActivity,
                settings.shouldTurnScreenOn,
                settings.shouldWorkOverLock,
                isApi26OrHigher);
    }

    public void initialize(Bundle data) {
        MySpinLogger.logDebug(LOG_COMPONENT, "AppOverLockScreenFeature/initialize");
        // A null bundle or a missing extra leaves the option off.
        this.settings.shouldTurnScreenOn = data != null && data.getBoolean("com.bosch.myspin.EXTRA_SHOULD_TURN_SCREEN_ON", false);
        this.settings.shouldWorkOverLock = data != null && data.getBoolean("com.bosch.myspin.EXTRA_SHOULD_WORK_OVER_LOCK", false);
        this.initialized = true;
    }

    public void deinitialize() {

        MySpinLogger.logDebug(LOG_COMPONENT, "AppOverLockScreenFeature/deinitialize");
        this.initialized = false;
        this.settings = new ScreenSettings();
    }

    public void onActivityResumed(Activity activity) {
        MySpinLogger.logDebug(LOG_COMPONENT, "AppOverLockScreenFeature/onActivityResumed");
        // Tracked even before initialize, and kept across deinitialize.
        lastActivity = new WeakReference<Activity>(activity);
    }

    public Activity getLastActivity() {
        if (!initialized) {
            throw new IllegalStateException("AppOverLockScreenFeature must be initialized before using getLastActivity");
        }
        // Null when no activity was resumed yet, or when it has been collected.
        return lastActivity.get();
    }

    static class ScreenSettings {
        boolean shouldTurnScreenOn;
        boolean shouldWorkOverLock;
    }

    /**
     * Utils that allow correct application configuration to make UI appear over lock screen.
     */
    public static class Configurator {

        /**
         * Calculates android SDK specific flags for window layout to make it visible over the
         * lock screen.
         *
         * @param turnScreenOnAndDismissKeyguard whether the screen should be turned on and the keyguard dismissed.
         *
         * @param showWhenLocked whether the Activity should be shown above the lock screen.
         *
         * @param isApi26OrHigher whether the device runs on API level 26 or higher.
         * @return android SDK specific flags for window layout to make it visible over the
         * lock screen.
         */
        public static int getAppOverLockScreenFlags(boolean turnScreenOnAndDismissKeyguard,
                                                    boolean showWhenLocked,
                                                    boolean isApi26OrHigher) {
            MySpinLogger.logDebug(LOG_COMPONENT, String.format("AppOverLockScreenFeature.Configurator/getAppOverLockScreenFlags() called with: turnScreenOnAndDismissKeyguard = [%s], showWhenLocked = [%s]",
                    turnScreenOnAndDismissKeyguard, showWhenLocked));

            // Examples: (true, false, API 26+) gives TURN_SCREEN_ON only; (false, true, below 26)
            // gives TURN_SCREEN_ON | DISMISS_KEYGUARD | SHOW_WHEN_LOCKED.
            int flags = 0;
            // configure screen
            if (turnScreenOnAndDismissKeyguard || showWhenLocked) {
                // From API 26 only TURN_SCREEN_ON is set. There, dismissal goes through
                // KeyguardManager in dismissKeyguard instead of FLAG_DISMISS_KEYGUARD.
                if (isApi26OrHigher) {
                    flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                } else {
                    flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
                }
            }

            if (showWhenLocked) {
                flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            }

            return flags;
        }

        /**
         * Asks the user to unlock the lock screen.
         *
         * @param activity the activity requesting the keyguard dismissal
         * @param turnScreenOnAndDismissKeyguard whether the screen should be turned on and the keyguard dismissed.
         *
         * @param showWhenLocked whether the Activity should be shown above the lock screen.
         *
         * @param isApi26OrHigher whether the device runs on API level 26 or higher.
         */
        public static void dismissKeyguard(
                final Activity activity,
                boolean turnScreenOnAndDismissKeyguard,
                boolean showWhenLocked,
                boolean isApi26OrHigher) {
            MySpinLogger.logDebug(LOG_COMPONENT, "AppOverLockScreenFeature.Configurator/dismissKeyguard() called with: " +
                    "activity = [" + activity + "], " +
                    "turnScreenOnAndDismissKeyguard = [" + turnScreenOnAndDismissKeyguard + "], " +
                    "showWhenLocked = [" + showWhenLocked + "]");

            // Nothing to do when neither option is set.
            if (!turnScreenOnAndDismissKeyguard && !showWhenLocked) {
                return;
            }

            // Below API 26 the window flag handles dismissal, so no call is made. isApi26OrHigher
            // must match the device, since requestDismissKeyguard exists only from API 26.
            if (isApi26OrHigher) {
                KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                    // The null callback means the outcome is not reported.
                    keyguardManager.requestDismissKeyguard(activity, null);
                }
            }
        }
    }

}
