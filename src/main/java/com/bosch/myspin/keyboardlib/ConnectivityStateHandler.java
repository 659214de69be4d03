package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.wlan.ConnectivityState;

/**
 * This interface defines the callbacks for the Wlan Connection.
 */
public interface ConnectivityStateHandler {

    /**
     * Called, when the Bluetooth connection state changes.
     *
     * @param context The current connection context.
     */
    void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason reason);

    /**
     * Called, when the notice of the IVI is received.
     *
     * @param context The current connection context.
     * @param notice The new notice that was received.
     */
    void onIviWlanStateChanged(ConnectivityContext context, IviState notice);


    /**
     * Called, when the client receives the connection parameters for Wi-Fi P2P
     * from the IVI.
     *
     * @param context The current connection context.
     */
    void onCredentialsReceived(ConnectivityContext context);

    /**
     * Called, when Wi-Fi adapter is initialized.
     *
     * @param context The current connection context.
     */
    void onWifiP2pInitialized(ConnectivityContext context);

    /**
     * Called, when a Wi-Fi P2P state change broadcast is received.
     *
     * @param context The current connection context.
     * @param event The new Wi-Fi P2P status.
     */
    void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent event, WifiError reason);

    /**
     * Called, when the Wi-Fi adapter is closed.
     *
     * @param context The current connection context.
     */
    void onWifiAdapterClosed(ConnectivityContext context);

    /**
     * Called, when the error of the IVI is received.
     *
     * @param context The current connection context.
     * @param event The new error that was received.
     */
    void onIviErrorNotification(ConnectivityContext context, IviErrorCode event);

    /**
     * @return The detailed state which is returned to the application.
     */
    ConnectivityState getConnectivityState();

}
