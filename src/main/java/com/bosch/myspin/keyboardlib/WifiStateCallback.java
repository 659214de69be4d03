package com.bosch.myspin.keyboardlib;

/**
 * Receives the answer to {@link BluetoothConnection#requestWifiState(WifiStateCallback)}.
 */
public interface WifiStateCallback {

    /**
     * @param state The WLAN state the IVI reported.
     */
    void onWifiState(IviState state);
}
