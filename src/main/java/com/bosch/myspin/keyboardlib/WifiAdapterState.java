/*
 * Three states for the Wi-Fi adapter: not yet initialized, enabled, or disabled.
 */
package com.bosch.myspin.keyboardlib;

/**
 * State describing the Wi-Fi adapter state.
 */
public enum WifiAdapterState {
    /**
     * Set when the adapter is closed, and left on onWifiP2pInitialized.
     */
    WIFI_NOT_INITIALIZED,
    WIFI_ENABLED,
    WIFI_DISABLED
}
