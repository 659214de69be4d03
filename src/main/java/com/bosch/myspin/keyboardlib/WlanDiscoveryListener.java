package com.bosch.myspin.keyboardlib;

/**
 * Receives the results of {@link WlanDiscovery}.
 */
public interface WlanDiscoveryListener {

    /**
     * Called when the Wi-Fi P2P adapter is closed, for example when the framework drops the
     * channel.
     */
    void onWifiP2pConnectionClosed();

    /**
     * Called when the Wi-Fi P2P adapter is initialized.
     *
     * @param deviceAddress The own P2P device address.
     */
    void onWifiP2pInitialized(String deviceAddress);

    /**
     * Called when the Wi-Fi P2P connection changes.
     *
     * @param event  The new connection state.
     * @param reason The reason of an ERROR event, else null.
     */
    void onWifiP2pConnectionStateChanged(WifiEvent event, WifiError reason);
}
