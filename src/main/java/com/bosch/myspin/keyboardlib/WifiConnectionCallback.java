package com.bosch.myspin.keyboardlib;

/**
 * Receives the answer to {@link BluetoothConnection#requestWifiConnection(String, WifiConnectionCallback)}
 * in the form of the connection type chosen at initialization.
 */
public interface WifiConnectionCallback {

    /**
     * @param deviceName The P2P device of the IVI to connect to by push button.
     */
    void onP2pPbcConnection(String deviceName);

    /**
     * @param deviceName    The P2P device of the IVI.
     * @param frequencyBand The frequency band of the IVI.
     * @param pin           The PIN to connect with.
     */
    void onP2pPinConnection(String deviceName, String frequencyBand, String pin);

    /**
     * @param ssid          The access point of the IVI.
     * @param frequencyBand The frequency band of the access point.
     * @param password      The password of the access point.
     */
    void onApConnection(String ssid, String frequencyBand, String password);
}
