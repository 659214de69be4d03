/*
 * Runs a Bluetooth profile query and reports once it finishes whether any headset profile proxy
 * showed the device connected.
 */
package com.bosch.myspin.keyboardlib;

import android.bluetooth.BluetoothProfile;

/**
 * Finds out whether a device (by its address; empty for any) is connected in the hands-free
 * profile.
 */
public class HfpStateQuery extends BluetoothQuery {

    /**
     * State of the hands-free connection.
     */
    public enum HfpConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Receives the hands-free state.
     */
    public interface Listener {
        void onConnectionStateChanged(HfpConnectionState state);
    }

    private final Listener listener;
    private boolean connected;

    public HfpStateQuery(String address, BluetoothQueryParameters parameters, Listener listener) {
        super(address, parameters);
        this.listener = listener;
    }

    @Override
    void onProfile(int profile, BluetoothProfile proxy) {
        // Other profiles are ignored; a single connected headset proxy is enough, and later
        // proxies cannot clear the flag.
        if (profile == BluetoothProfile.HEADSET && isConnected(proxy)) {
            connected = true;
        }
    }

    @Override
    void onFinished() {
        // Reports DISCONNECTED when no headset proxy matched during the query.
        listener.onConnectionStateChanged(connected ? HfpConnectionState.CONNECTED : HfpConnectionState.DISCONNECTED);
    }
}
