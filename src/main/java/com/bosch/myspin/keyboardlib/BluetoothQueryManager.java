/*
 * Runs each query by asking the adapter for one proxy per profile, and counts the answers in a
 * counter shared by that call's listeners. The last answer takes the query out of running and
 * calls onFinished. The running set is locked on every access because proxy callbacks may come
 * from another thread. After cancelAll, later proxy answers are still closed, but they reach
 * neither onProfile nor onFinished.
 */
package com.bosch.myspin.keyboardlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs Bluetooth queries through the profile proxies of the adapter.
 */
public class BluetoothQueryManager {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.Connection;

    private final Context context;
    private final Set<BluetoothQuery> running = new HashSet<>();

    public BluetoothQueryManager(Context context) {
        this.context = context;
    }

    /**
     * Starts the query; its result arrives once every profile has answered. Without an adapter
     * the query finishes at once with nothing connected.
     */
    public void startQuery(final BluetoothAdapter adapter, final BluetoothQuery query) {
        final int[] profiles = query.getProfiles();
        // No adapter or no profiles: onFinished runs at once without the query entering running.
        if (adapter == null || profiles.length == 0) {
            MySpinLogger.logWarning(logCategory, "BluetoothQueryManager/startQuery no Bluetooth adapter");
            query.onFinished();
            return;
        }
        synchronized (running) {
            running.add(query);
        }
        // A one-element array so the anonymous listeners can change it; e.g. with two profiles the
        // first answer leaves 1 and returns, and the second leaves 0 and finishes the query.
        final int[] pending = {profiles.length};
        for (final int profile : profiles) {
            boolean requested = adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int connectedProfile, BluetoothProfile proxy) {
                    // A cancelled query is no longer in running, so it receives no profile.
                    if (isRunning(query)) {
                        query.onProfile(connectedProfile, proxy);
                    }
                    // The proxy is closed whether or not the query still runs.
                    adapter.closeProfileProxy(connectedProfile, proxy);
                    answered(query, pending);
                }

                @Override
                public void onServiceDisconnected(int disconnectedProfile) {
                    // the answer, if any, has been handled in onServiceConnected
                }
            }, profile);
            // A refused request gets no callback, so it is counted here, or the counter would
            // never reach zero.
            if (!requested) {
                answered(query, pending);
            }
        }
    }

    private boolean isRunning(BluetoothQuery query) {
        synchronized (running) {
            return running.contains(query);
        }
    }

    private void answered(BluetoothQuery query, int[] pending) {
        synchronized (running) {
            // The counter is lowered under the lock; a query that was already removed by cancelAll
            // fails the remove and never finishes.
            if (--pending[0] > 0 || !running.remove(query)) {
                return;
            }
        }
        // Called outside the lock, so a listener can start another query.
        query.onFinished();
    }

    /**
     * Drops the queries still running; their results are not reported.
     */
    public void cancelAll() {
        synchronized (running) {
            running.clear();
        }
    }
}
