/*
 * Listens for phone-state broadcasts and turns each state change into call-start and call-accepted
 * events for one listener. register and unregister add and remove the receiver. setConnected and
 * setAppInForeground feed in the head unit state, which is judged at each change. All state is
 * guarded by the instance lock, and the listener is called only after that lock is released.
 */
package com.bosch.myspin.keyboardlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

/**
 * Follows the phone calls of the phone while a head unit is connected. A call that is accepted
 * while a client app was shown on the head unit is reported, so that the app can be brought back
 * over the call screen.
 */
public class PhoneCallMonitor {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.MySpinService;

    /**
     * Told about the calls.
     */
    public interface Listener {
        /** A call rings or is being dialled. */
        void onPhoneCallInitialized();

        /** A call has been accepted. */
        void onPhoneCallAccepted();
    }

    /**
     * Tells whether the phone state may be read.
     */
    public interface PermissionChecker {
        boolean hasPhoneStatePermission();
    }

    private final Listener listener;
    private final PermissionChecker permissionChecker;
    /**
     * Call events are reported only while this is true.
     */
    private boolean connected;
    private boolean appInForeground;
    /**
     * Foreground state taken when a call starts; whether an acceptance is reported depends on this
     * value, not on the state at acceptance.
     */
    private boolean appInForegroundAtCallStart;
    /**
     * Starts idle and goes back to idle on unregister, so the first event after registering again
     * counts from idle.
     */
    private String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Prevents registering the receiver twice; unregisterReceiver would throw for a receiver that
     * is not registered.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a state extra is ignored.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (state != null) {
                onCallState(state);
            }
        }
    };

    public PhoneCallMonitor(Context context, Listener listener, PermissionChecker permissionChecker) {
        this.listener = listener;
        this.permissionChecker = permissionChecker;
    }

    /**
     * Starts following the calls, if the phone state may be read.
     */
    public synchronized void register(Context context) {
        if (registered) {
            return;
        }
        // Without the permission no receiver is added and registered stays false, so a later call
        // can try again.
        if (!permissionChecker.hasPhoneStatePermission()) {
            MySpinLogger.logWarning(logCategory, "PhoneCallMonitor/register no READ_PHONE_STATE permission");
            return;
        }
        context.registerReceiver(receiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        registered = true;
    }

    public synchronized void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
        lastState = TelephonyManager.EXTRA_STATE_IDLE;
    }

    public synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    public synchronized void setAppInForeground(boolean inForeground) {
        appInForeground = inForeground;
    }

    private void onCallState(String state) {
        boolean initialized = false;
        boolean accepted = false;
        synchronized (this) {
            MySpinLogger.logDebug(logCategory, "PhoneCallMonitor/call state " + lastState + " -> " + state);
            // A call starts on RINGING (incoming) or on OFFHOOK straight from IDLE (outgoing). A
            // RINGING during a call in progress counts as a new start and takes a fresh snapshot.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                    || (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)
                    && TelephonyManager.EXTRA_STATE_IDLE.equals(lastState))) {
                appInForegroundAtCallStart = appInForeground;
                initialized = connected;
            }
            // Example: incoming IDLE→RINGING reports initialized, then RINGING→OFFHOOK reports
            // accepted. An outgoing IDLE→OFFHOOK reports both in one event, initialized first.
            // OFFHOOK→IDLE reports nothing.
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)
                    && !TelephonyManager.EXTRA_STATE_OFFHOOK.equals(lastState)) {
                accepted = connected && appInForegroundAtCallStart;
            }
            lastState = state;
        }
        // Called outside the synchronized block, so listener code never runs while this monitor's
        // lock is held.
        if (initialized) {
            listener.onPhoneCallInitialized();
        }
        if (accepted) {
            listener.onPhoneCallAccepted();
        }
    }
}
