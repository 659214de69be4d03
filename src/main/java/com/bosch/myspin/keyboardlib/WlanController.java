package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.wlan.ConnectivityState;

/**
 * Interface for a wlanController that can be equipped with a {@link ConnectivityContext}
 * to react on the states and to control the Bluetooth and Wi-Fi connection setup.
 */
public interface WlanController {

    /**
     * Sends Bluetooth connection protocol status code.
     * @param code
     */
    void sendStatusCode(int code)
            throws AlreadyConnectedException, NotPairedException, ConnectionInProgressException, BluetoothDisabledException;

    /**
     * Sends connection protocol state request.
     */
    void sendIviRequest(ConnectionError error)
            throws BluetoothDisabledException, NotPairedException, NotConnectedException, MessageCreationException;

    /**
     * Sends the result of the Wi−Fi connection
     * @param state
     */
    void sendPhoneWlanState(ConnectionState state)
            throws BluetoothDisabledException, NotPairedException, NotConnectedException, MessageCreationException;

    /**
     * Triggers callback, that connectivity state changed
     * @param state The new connectivity state
     */
    void updateConnectivityState(ConnectivityState state);

    /**
     * Creates connection to a Wi-Fi AP with timeout.
     * @param timeout Timeout in s
     * @param ssid The Wi-Fi SSID
     */
    void connectWithTimeout(String ssid, int timeout) throws WifiException;

    /**
     * Requests Wi-Fi P2P connection
     * @param pinCode
     * @param deviceName
     * @param deviceAddress MAC address of the IVI side
     */
    void startP2pConnection(String pinCode, String deviceName, String deviceAddress, long delayDisconnection) throws WifiException;

    /**
     * Requests Wi-Fi P2P connection
     * @param deviceAddress MAC address of the IVI side
     */
    void requestWifiConnection(String deviceAddress) throws BluetoothDisabledException, NotPairedException, NotConnectedException, InvalidRequestException, MessageCreationException;

    /**
     * Stop Connection used for the retry.
     */
    void stopConnection();

    /**
     * Retries the Wi-Fi connection.
     */
    void retryWifiConnection();

    /**
     * Reset the Wi-Fi adapter.
     */
    void closeWifi();

    /**
     * Get the Wi-Fi state of the phone and send it to the IVI.
     */
    void sendPhoneState() throws BluetoothDisabledException, NotPairedException, NotConnectedException, MessageCreationException;

    /**
     * @return Wi-Fi information received by the IVI request.
     */
    IviInfo getWifiInfo() throws BluetoothDisabledException, NotPairedException, NotConnectedException;

    /**
     * Initializes the Wi-Fi adapter.
     */
    void initializeWifiAdapter();

    /**
     * @throws RetryException If connection can not be retried.
     */
    void resetWifi() throws RetryException;

    /**
     * @return true, if {@link android.Manifest.permission#SYSTEM_ALERT_WINDOW} is granted. Otherwise false.
     */
    boolean hasSystemAlertWindow();

    /**
     * @return true, if location access is given. Otherwise false.
     */
    boolean hasLocationAccess();

    /**
     * This reports whether the location permission is granted. ConnectivityContext answers false
     * without calling it when no controller is set. Like updateConnectivityState and the other
     * calls made from the context, it runs while the context holds its lock. An implementation
     * must therefore not block waiting for another thread that needs the same context.
     */
    boolean hasLocationPermission();
}
