package com.bosch.myspin.keyboardlib;

import android.util.Log;

import com.bosch.myspin.wlan.ConnectivityState;

/**
 * Abstract class, that represents a connection flow implementation of a protocol version.
 * Furthermore it saves dynamic infos like bluetooth state or received credentials.
 */
public abstract class ConnectivityContext {

    /**
     * Generic ConnectionState.
     */
    ConnectivityStateHandler state;

    /**
     * Previously given WlanController.
     */
    WlanController wlanController;

    /**
     * Current bluetooth pairing state of the IVI.
     */
    private BluetoothPairingState bluetoothState = BluetoothPairingState.BT_PAIRED;

    /**
     * Current Wi-Fi state of the IVI.
     */
    private WifiAdapterState wifiAdapterState = WifiAdapterState.WIFI_NOT_INITIALIZED;

    /**
     * Current Wi-Fi state of the phone.
     */
    private ConnectionState phoneWlanState = ConnectionState.DISABLED;

    /**
     * Current credentials for Wi-Fi connection.
     */
    WpsCredentials credentials;

    /**
     * Current device address of the Wi-Fi adapter.
     */
    String deviceAddress;

    /**
     * Flag for enabling logging.
     */
    boolean loggingEnabled;

    /**
     * Synchronization lock.
     */
    final Object lock = new Object();

    /**
     * Create a new ConnectivityContext.
     *
     * @param enableLogging Enables detailed logging.
     */
    public ConnectivityContext(boolean enableLogging) {
        loggingEnabled = enableLogging;
    }

    /**
     * @return The ConnectivityState that is current used.
     */
    public ConnectivityState getConnectivityState() {
        // Subclasses assign state in their constructor, so it is set before any caller can reach
        // this. The lock is the same one every event handler runs under, so the value read here is
        // never taken mid-transition.
        synchronized (lock){
            return state.getConnectivityState();
        }

    }

    /**
     * Update the current state and notify WlanController about connectivity state changes.
     * @param state The new state that shall be set.
     */
    void updateState(ConnectivityStateHandler state) {
        // Java monitors are reentrant, so handlers that call back into updateState while already
        // holding the lock do not deadlock.
        synchronized (lock){
            logDebug("New Connection State: -> " + state);
            // Once stop() has cleared the controller, nothing is stored, not even the new state.
            // The handler stays at its last value, and later events are still dispatched to it.
            if(wlanController == null){
                logDebug("Couldn't forward state -> Already stopped");
                return;
            }
            // This compares the reported ConnectivityState, not the handler. For example,
            // WIFI_REQUESTED to WIFI_CONNECTING maps WLAN_CONNECTING to WLAN_CONNECTING, so the
            // controller is told nothing unless logging is enabled.
            boolean stateChanged = getConnectivityState() != state.getConnectivityState();
            this.state = state;
            // With logging enabled, every transition is forwarded, including ones that repeat the
            // same ConnectivityState.
            if(stateChanged || loggingEnabled){
                wlanController.updateConnectivityState(state.getConnectivityState());
            }
        }

    }

    /**
     * @return Current bluetooth pairing state of Connection
     */
    BluetoothPairingState getBluetoothState() {
        synchronized (lock){
            return bluetoothState;
        }
    }
    /**
     * Set current bluetooth state
     * @param bluetoothState new bluetooth state
     */
    void setBluetoothState(BluetoothPairingState bluetoothState){
        synchronized (lock){
            // This only records the value. It neither dispatches to the state handler nor notifies
            // the controller.
            logDebug("BluetoothAdapterState: " + this.bluetoothState + " -> " + bluetoothState);
            this.bluetoothState = bluetoothState;
        }
    }

    /**
     * @return Current Wi-Fi state of the IVI
     */
    WifiAdapterState getWifiAdapterState() {
        synchronized (lock){
            return wifiAdapterState;
        }
    }

    /**
     * Set the current Wi-Fi adapter state
     * @param wifiAdapterState State to be set
     */
    void setWifiAdapterState(WifiAdapterState wifiAdapterState){
        synchronized (lock){
            logDebug("WifiAdapterState: " + this.wifiAdapterState + " -> " + wifiAdapterState);
            this.wifiAdapterState = wifiAdapterState;
        }
    }

    /**
     * @return Current Wi-Fi state of the phone
     */
    ConnectionState getPhoneWlanState() {
        synchronized (lock){
            return phoneWlanState;
        }
    }

    /**
     * Set current Wi-Fi state of the phone
     * @param phoneWlanState The new state
     */
    protected void setPhoneWlanState(ConnectionState phoneWlanState){
        synchronized (lock){
            logDebug("PhoneWlanState: " + this.phoneWlanState + " -> " + phoneWlanState);
            this.phoneWlanState = phoneWlanState;
        }
    }

    /**
     * Update the WlanController, that shall be informed about connectivity state changes.
     * @param wlanController The WlanController that shall be next used.
     */
    public void setWlanController(WlanController wlanController) {
        // The base class only stores the controller. Subclasses start their flow from here, so
        // this is the start call.
        synchronized (lock){
            this.wlanController = wlanController;
        }
    }

    /**
     * Stop the connection by removing the wlanController.
     */
    public void stop() {
        // After this, updateState drops changes and the has* checks answer false. Event handlers
        // are still called.
        synchronized (lock){
            this.wlanController = null;
        }
    }

    /***
     * Called, when a Bluetooth state changes. See {@link BluetoothEvent}.
     * @param event The new state.
     */
    public void onBluetoothConnectionChanged(BluetoothEvent event, BluetoothCloseReason reason) {
        synchronized (lock){
            logDebug("onBluetoothConnectionChanged("+event+", "+reason+")");
            // The handler runs under the lock, so every transition it triggers completes before
            // the next event is handled.
            state.onBluetoothConnectionChanged(this, event, reason);
        }
    }

    /**
     * Called, when the notice of the IVI changes.
     *
     * @param notice The new notice that was received.
     */
    public void onIviWlanStateChanged(IviState notice){
        synchronized (lock){
            logDebug("onIviWlanStateChanged(" + notice + ")");
            state.onIviWlanStateChanged(this, notice);
        }
    }

    /**
     * Called, when the notice of the IVI is received.
     *
     * @param notice The new notice that was received.
     */
    public void onIviWlanStateResponse(IviState notice){
        synchronized (lock){
            logDebug("onIviWlanStateResponse(" + notice + ")");
            // A response is routed exactly like a change notice, so handlers cannot tell the two
            // apart.
            state.onIviWlanStateChanged(this, notice);
        }
    }

    /**
     * Called, when the error of the IVI is received.
     *
     * @param error The new error that was received.
     */
    public void onIviErrorNotification(IviErrorCode error) {
        synchronized (lock){
            logDebug("onIviErrorNotification("+error+")");
            state.onIviErrorNotification(this, error);
        }
    }

    /**
     * Called, when a request for getting the Wi-Fi state of the phone is received.
     *
     * @return The new Wi-Fi state of the phone, that has to be send to the IVI.
     */
    public ConnectionState onPhoneWlanStateRequest() {
        synchronized (lock){
            // This answers from the cached value without consulting the state handler.
            logDebug("onPhoneWlanStateRequest() -> " + this.phoneWlanState);
            return this.phoneWlanState;
        }
    }

    /**
     * Called, when the client receives the connection parameters for WPS connection method PBC
     * from the IVI.
     *
     * @param deviceAddress the device address for the Wi-Fi-p2p connection.
     */
    public void onWifiP2pPbcConnectionResponse(String deviceAddress) {
        synchronized (lock){
            logDebug("onWifiP2pPbcConnectionResponse(" + deviceAddress +")");
            // Credentials are replaced before dispatch so the handler and startWifiConnection see
            // the new ones. A later response overwrites earlier ones, in any state.
            credentials = WpsCredentials.ofPbc(deviceAddress);
            state.onCredentialsReceived(this);
        }
    }

    /**
     * Called, when the client receives the connection parameters for WPS connection method PIN
     * from the IVI.
     *
     * @param devicePin the PIN of the Wi-Fi connection.
     * @param groupName the device address for the Wi-Fi-p2p connection.
     * @param deviceAddress the device address for the Wi-Fi-p2p connection.
     */
    public void onWifiP2pPinConnectionResponse(String devicePin, String groupName, String deviceAddress) {
        synchronized (lock){
            logDebug("onWifiP2pPinConnectionResponse(" +devicePin + ", " + groupName + ", " + deviceAddress + ")");
            credentials = WpsCredentials.ofPin(devicePin, groupName, deviceAddress);
            state.onCredentialsReceived(this);
        }
    }

    /**
     * Called, when the client receives the connection parameters for AP connection method PSK
     * from the IVI.
     *
     * @param ssid the device SSID for the Wi-Fi connection.
     * @param key the device key for the Wi-Fi connection.
     * @param authenticationMethod the device authentication method for the Wi-Fi connection.
     */
    public abstract void onWifiApPskConnectionResponse(String ssid, String key, String authenticationMethod);

    /**
     * Set Wi-Fi adapter in WIFI_ENABLED state and request Wi-Fi connection if necessary.
     * <br> Here it is called, when the client receives the Wi-Fi initialized response from the IVI
     * @param deviceAddress the device address assigned to the Wi-Fi adapter in the IVI.
     */
    public void onWifiP2pInitialized(String deviceAddress) {
        synchronized (lock){
            logDebug("onWifiP2pInitialized(" + deviceAddress + ")");
            // The address is stored before dispatch because requestWifiConnection, which a
            // handler may call, needs it.
            this.deviceAddress = deviceAddress;
            state.onWifiP2pInitialized(this);
        }
    }

    /**
     * Called, when a Wi-Fi P2P state change broadcast is received.
     *
     * @param event The new Wi-Fi P2P status.
     */
    public void onWifiP2pConnectionStateChanged(WifiEvent event, WifiError reason) {
        synchronized (lock){
            logDebug("onWifiP2pConnectionStateChanged(" + event + "," + reason + ")");
            state.onWifiP2pConnectionStateChanged(this, event, reason);
        }
    }

    /**
     * Called, when the Wi-Fi P2P connection is closed.
     */
    public void onWifiP2pConnectionClosed() {
        synchronized (lock){
            logDebug("onWifiP2pConnectionClosed()");
            // The address is cleared before dispatch. Until the adapter is initialized again,
            // requestWifiConnection sends nothing.
            deviceAddress = null;
            state.onWifiAdapterClosed(this);
        }
    }

    /**
     * Called, when the IVI is disconnected.
     */
    public abstract void onIviDisconnected();

    /**
     * Retries a connection due to an error occurred in the Wi-Fi connection setup.
     */
    public abstract void retryConnection();

    /**
     * @return Detailed information about the current state and secondary infos about it as an String.
     */
    public abstract String getStateDescription();

    /**
     * This answers false when no controller is set, which a caller cannot tell apart from the
     * permission being absent.
     */
    boolean hasSystemAlertWindow2() {
        synchronized (lock){
            if(wlanController == null){
                logDebug("Couldn't check for system alert window -> Connection already stopped or not started");
                return false;
            }
            return wlanController.hasSystemAlertWindow();
        }
    }

    boolean hasLocationAccess2(){
        synchronized (lock){
            if(wlanController == null){
                logDebug("Couldn't check location access -> Connection already stopped or not started");
                return false;
            }
            return wlanController.hasLocationAccess();
        }
    }

    boolean hasLocationPermission2(){
        synchronized (lock){
            if(wlanController == null){
                logDebug("Couldn't check for location permission -> Connection already stopped or not started");
                return false;
            }
            return wlanController.hasLocationPermission();
        }
    }
    /**
     * @return Returns the protocol specific <code>TAG</code> for the corresponding subclass.
     */
    protected abstract String getLogTag();

    /**
     * Called, when the bluetooth connection was established.
     */
    protected abstract void onBluetoothConnected();

    /**
     * Called, when bluetooth connection was closed erroneously. Close whole connection.
     */
    protected abstract void onBluetoothConnectionClosedErroneously();

    /**
     * Called, when initialization of a request to enable Wi-Fi was successful.
     */
    protected abstract void onWifiEnabled();

    /**
     * Called, when a request to enable Wi-Fi failed or trying to disable Wi-Fi.
     */
    protected abstract void onWifiDisabled();

    /**
     * Called on an IVI request.
     */
    protected abstract void onIviRequest(ConnectionError error);

    /**
     * Called, when request timeout is reached.
     */
    protected abstract void onWifiRequestTimeout();

    /**
     * Called, when Wi-Fi connection was established.
     */
    protected abstract void onWifiConnected();

    /**
     * Called, when Wi-Fi connection was closed erroneously.
     */
    protected abstract void onWifiConnectionClosedErroneously();

    /**
     * Initializes the Wi-Fi adapter.
     */
    protected abstract void initializeWifiConnection();

    /**
     * Starts the Wi-Fi connection with the received credentials.
     */
    protected abstract void startWifiConnection();

    /**
     * Requests a Wi-Fi connection from the IVI.
     */
    protected abstract void requestWifiConnection();

    /**
     * Log a debug message, if logging is enabled.
     * @param msg Debug message
     */
    void logDebug(String msg){
        // getLogTag is reached from the subclass constructor before its own fields are set, so it
        // has to return a value that needs none. state prints as null until it is first assigned.
        if(loggingEnabled){
            synchronized (lock){
                msg = "["+getLogTag()+" - "+state+"] "+msg;
                Log.d(getLogTag(), msg);
            }
        }
    }

    /**
     * Log an error message, if logging is enabled.
     * @param msg Error message
     */
    void logError(String msg){
        if(loggingEnabled){
            synchronized (lock){
                msg = "["+getLogTag()+" - "+state+"] "+msg;
                Log.e(getLogTag(), msg);
            }
        }
    }
}
