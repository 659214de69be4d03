package com.bosch.myspin.keyboardlib;

import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Detects a missing activity within a timeout and notifies a delegate about it.
 */
public class TimeoutDetector {
    /**
     * Logging tag of this class.
     */
    private static final MySpinLogger.LogCategory log = MySpinLogger.LogCategory.MySpinProtocol;

    /**
     * Time in milliseconds without any activity after which a timeout is reported.
     */
    private volatile int timeoutValue;

    /**
     * Never null; the constructor rejects a null delegate.
     */
    private TimeoutListener delegate;

    /**
     * variable is used to save timestamp of last activity.
     */
    private volatile long lastActivity;

    /**
     * variable is used to check periodically for a timeout.
     */
    private Timer timer;

    /**
     * When false, a detected timeout is only logged and the timer keeps running and checking.
     */
    private volatile boolean shouldDisconnect = true;
    /**
     * Rejects a null delegate and a non-positive timeout; no timer runs until start().
     */
    public TimeoutDetector(TimeoutListener delegate, int timeout) {
        if (delegate == null) {
            throw new IllegalArgumentException("Delegate must not be null!");
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("timeout value must be > 0!");
        }
        MySpinLogger.logDebug(log, "TimeoutDetector/TimeoutDetector() called with: timeoutValue = [" + timeout + "]");
        this.delegate = delegate;
        this.timeoutValue = timeout;
    }
    /**
     * Set timeout value.
     *
     * @param timeout the timeout value in milliseconds
     */
    synchronized void setTimeoutValue(int timeout) {
        // Logs the previous value. The new value applies to the next check, but an already
        // scheduled timer keeps the period it was started with.
        MySpinLogger.logDebug(log, "TimeoutDetector/setTimeoutValue: " + timeoutValue);

        timeoutValue = timeout;
    }

    /**
     * Check if timeout occurred between last notify and actual timestamp.
     */
    private synchronized void checkForTimeout() {
        // elapsedRealtime is monotonic since boot, so wall-clock changes cannot fake or hide a
        // timeout.
        long now = SystemClock.elapsedRealtime();

        // calculate elapsed time, then check if greater than timeout
        if (now - lastActivity > timeoutValue) {
            MySpinLogger.logWarning(log, "TimeoutDetector/checkForTimeout: => timeout (" + timeoutValue + ")");
            // Notify first, then stop; stop() cancels the timer from inside its own task, so no
            // further checks run.
            if(shouldDisconnect) {
                delegate.onTimeout();
                stop();
            }
        }
    }

    public interface TimeoutListener {
        void   onTimeout();
    }

    /**
     * reset the timeout timer.
     */
    synchronized void touch() {
        lastActivity = SystemClock.elapsedRealtime();
    }

    /**
     * Resets lastActivity so the first check measures from now. Only creates a timer when none
     * exists, so a repeated start only updates shouldDisconnect and the timestamp.
     */
    public void start(boolean shouldDisconnect) {
        MySpinLogger.logDebug(log, "TimeoutDetector/shouldDisconnect called with: shouldDisconnect = [" + shouldDisconnect + "]");
        this.shouldDisconnect = shouldDisconnect;

        lastActivity = SystemClock.elapsedRealtime();

        // start new timer (lets check for a timeout every heartbeat)
        if (timer == null) {
            timer = new Timer("mySPIN:TimeoutDetectorTimer");
            // First check after one period, then every period, so a timeout is reported between
            // one and two periods after the last activity, e.g. 5000 ms gives 5 to 10 s.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // An uncaught exception would end the Timer thread and silently stop all
                        // later checks, so it is logged instead.
                        checkForTimeout();
                    } catch (RuntimeException e) {
                        MySpinLogger.logError(log, "TimeoutDetector/", e);
                    }
                }
            }, timeoutValue, timeoutValue);
        }
    }

    public void stop() {
        // stop timer
        MySpinLogger.logDebug(log, "TimeoutDetector/stop");
        // Read into a local so the null check and cancel act on the same instance.
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timer = null;
        }
    }
}
