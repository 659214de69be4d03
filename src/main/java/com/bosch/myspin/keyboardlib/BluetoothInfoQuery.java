/*
 * Builds a comma-separated list of the profiles in which the queried device is connected, adding
 * one entry per profile answer from the manager, and passes the text to the listener when the
 * query finishes.
 */
package com.bosch.myspin.keyboardlib;

import android.bluetooth.BluetoothProfile;

/**
 * Finds out in which profiles the head unit (by its Bluetooth address) is connected to the phone.
 * The result lists the connected profiles, e.g. "HFP,A2DP", or is empty.
 */
public class BluetoothInfoQuery extends BluetoothQuery {

    /**
     * Receives the result of the query.
     */
    public interface ResultListener {
        void onResultQueried(String encodedResult);
    }

    private final ResultListener listener;
    private final StringBuilder result = new StringBuilder();

    public BluetoothInfoQuery(String address, BluetoothQueryParameters parameters, ResultListener listener) {
        super(address, parameters);
        this.listener = listener;
    }

    @Override
    void onProfile(int profile, BluetoothProfile proxy) {
        if (isConnected(proxy)) {
            // The comma goes only between entries, and entries follow the order in which the
            // proxies answer.
            if (result.length() > 0) {
                result.append(',');
            }
            // Headset becomes "HFP" and A2DP stays "A2DP"; any other profile appears as its
            // number.
            result.append(profile == BluetoothProfile.HEADSET ? "HFP" : profile == BluetoothProfile.A2DP ? "A2DP"
                    : String.valueOf(profile));
        }
    }

    @Override
    void onFinished() {
        // With no adapter, or with nothing connected, the listener gets an empty string.
        listener.onResultQueried(result.toString());
    }
}
