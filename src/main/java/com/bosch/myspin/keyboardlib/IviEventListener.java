package com.bosch.myspin.keyboardlib;

/**
 * Receives the state changes and notifications of {@link BluetoothConnection}. The calls arrive on
 * the main thread, except the state reported while the connection is created.
 */
public interface IviEventListener {

    /**
     * Called when the Bluetooth connection to the IVI changes.
     *
     * @param event  The new connection state.
     * @param reason Why the connection was closed, or null.
     */
    void onBluetoothConnectionChanged(BluetoothEvent event, BluetoothCloseReason reason);

    /**
     * Called when the IVI notifies a change of its WLAN state.
     */
    void onIviWlanStateChanged(IviState state);

    /**
     * Called when the IVI reports an error.
     */
    void onIviErrorNotification(IviErrorCode error);

    /**
     * Called when the IVI asks for the WLAN state of the phone.
     *
     * @return The current WLAN state of the phone.
     */
    ConnectionState onPhoneWlanStateRequest();
}
