/*
 * Runs the protocol V2 Wi-Fi P2P setup by keeping a WifiState3 handler in the inherited state
 * field and dispatching context callbacks to it under the shared lock. Attaching a controller
 * starts the flow: the adapter is initialized, or a connection is requested from the IVI and a
 * RequestTimer task is posted to restart if no answer comes. Request or connect exceptions,
 * Bluetooth drops, Wi-Fi drops and the timeout lead to handleConnectionError. That method resets
 * the state to WIFI_DISCONNECTED, cancels the timer and asks the controller to retry. The state
 * handlers call back into the protected hooks here.
 */
package com.bosch.myspin.keyboardlib;

/**
 * This class implements the core connection process that have to be executed
 * for Wi-Fi connection requests using protocolV2.
 */
public class WifiP2pConnection extends ConnectivityContext {

    /**Control timer for requests*/
    private RequestTimer timer;

    /**
     * Create a new connect, that requests Wifi p2p connections.
     * @param enableLogging Enable to see detailed logs
     * @param wifiAdapterState The state of the Wifi adapter
     * @param deviceAddress The MAC address of the Wifi adapter
     * @param timer Control timer for requests
     */
    WifiP2pConnection(boolean enableLogging, WifiAdapterState wifiAdapterState, String deviceAddress, RequestTimer timer) {
        super(enableLogging);
        // Kept so that setWlanController can request at once for an adapter that is already
        // initialized; while it is null, requestWifiConnection sends nothing.
        this.deviceAddress = deviceAddress;
        setWifiAdapterState(wifiAdapterState);
        this.timer = timer;
        // Assigned directly, because updateState ignores updates while no controller is attached.
        // WIFI_DISCONNECTED is what lets the next setWlanController start the flow.
        state = WifiState3.WIFI_DISCONNECTED;
    }

    @Override
    protected String getLogTag() {
        return "MySpin:WlanP2P:ProtocolV2";
    }

    @Override
    public String getStateDescription() {
        synchronized (lock){
            return "WIFI: "+state;
        }
    }

    @Override
    public void setWlanController(WlanController wlanController) {
        synchronized (lock) {
            // Stored before the updates below, because updateState returns without changing the
            // state while wlanController is null.
            super.setWlanController(wlanController);
            logDebug("startConnection() - Currently: " + state);
            // Only WIFI_DISCONNECTED starts the flow; in any other state the new controller just
            // replaces the old one.
            if (state == WifiState3.WIFI_DISCONNECTED) {
                timer.cancelTimeout();
                // Each branch sets the state before its call, so a failure inside the call that
                // resets to WIFI_DISCONNECTED is not overwritten. An adapter in any other state,
                // WIFI_DISABLED included, is asked for a connection at once.
                if (getWifiAdapterState() == WifiAdapterState.WIFI_NOT_INITIALIZED) {
                    updateState(WifiState3.WIFI_NOT_INITIALIZED);
                    initializeWifiConnection();
                } else {
                    updateState(WifiState3.WIFI_REQUESTED);
                    requestWifiConnection();
                }
                logDebug("Connection started");
            }
        }
    }


    /**
     * Stops Connection core, but Wi-Fi connection status is not affected.
     */
    @Override
    public void stop() {
        synchronized (lock) {
            logDebug("stopConnection()");
            // Runs before super.stop, so updateState still has a controller and actually applies
            // WIFI_DISCONNECTED.
            stopInternalConnection();
            super.stop();
        }
    }

    /**
     * Callers already hold the lock. Only the state and the timer are reset; no controller call is
     * made for the Wi-Fi link.
     */
    private void stopInternalConnection() {
        logDebug("stopInternalConnection() - Currently: " + state);
        updateState(WifiState3.WIFI_DISCONNECTED);
        logDebug("Stop any request timeout");
        timer.cancelTimeout();
        logDebug("Connection stopped, but connecting and connected Wi-Fi connection is not affected");
    }

    @Override
    public void retryConnection() {
        synchronized (lock) {
            logDebug("retryConnection() - Currently: " + state);
            if (state == WifiState3.WIFI_ERROR) {
                handleConnectionError();
            }
        }
    }

    /**
     * With no controller attached, nothing is reset and the state stays as it was.
     */
    private void handleConnectionError() {
        synchronized (lock) {
            logError("Connection stopped due to an error and can't be retried internally");
            if(wlanController == null){
                logError("Connection already stopped");
                return;
            }

            stopInternalConnection();
            wlanController.retryWifiConnection();
        }
    }

    @Override
    public void onWifiApPskConnectionResponse(String ssid, String key, String authenticationMethod) {
        synchronized (lock) {
            logDebug("onWifiApPskConnectionResponse(" + ssid + ", " + key +", " + authenticationMethod + ")");
            // AP credentials are neither stored nor dispatched; outside WIFI_REQUESTED this call
            // does nothing.
            if (state == WifiState3.WIFI_REQUESTED) {
                logDebug("Stop request timeout");
                timer.cancelTimeout();
                logError("Connection type AP is not supported -> Manual Retry");
                updateState(WifiState3.WIFI_ERROR);
            }
        }
    }

    @Override
    public void onWifiP2pPbcConnectionResponse(String deviceAddress) {
        synchronized (lock) {
            // The state is checked before dispatch, because the handler may switch to
            // WIFI_DISABLED. RequestTimeoutTask also acts in that state, so a still-pending task
            // would then restart the flow.
            if(state == WifiState3.WIFI_REQUESTED) {
                logDebug("Stop request timeout");
                timer.cancelTimeout();
            }
            super.onWifiP2pPbcConnectionResponse(deviceAddress);
        }
    }

    @Override
    public void onWifiP2pPinConnectionResponse(String devicePin, String groupName, String deviceAddress) {
        synchronized (lock) {
            if(state == WifiState3.WIFI_REQUESTED) {
                logDebug("Stop request timeout");
                timer.cancelTimeout();
            }
            super.onWifiP2pPinConnectionResponse(devicePin, groupName, deviceAddress);
            // The state is still WIFI_REQUESTED only if the handler kept it. With WifiState3, that
            // happens when the adapter is neither WIFI_ENABLED nor WIFI_DISABLED, and only then is
            // the PIN answer turned into an error.
            if (state == WifiState3.WIFI_REQUESTED) {
                logError("Connection type P2P-PIN is not supported -> Manual Retry");
                updateState(WifiState3.WIFI_ERROR);
            }
        }
    }

    @Override
    protected void onBluetoothConnectionClosedErroneously() {
        synchronized (lock) {
            logError("Bluetooth connection closed erroneously");
            handleConnectionError();
        }
    }

    @Override
    protected void requestWifiConnection() {
        synchronized (lock) {
            logDebug("requestWifiConnection() to " + deviceAddress);
            if(wlanController == null){
                logError("Connection already stopped or not started");
                return;
            }
            if (deviceAddress != null) {
                try {
                    // The timeout is posted only after the request returns normally, so a failed
                    // request leaves no timer.
                    wlanController.requestWifiConnection(deviceAddress);
                    // Start async timeout to wait for response
                    timer.postDelayed(new RequestTimeoutTask(), 20);
                    logDebug("Request timeout started with 20s");
                } catch (InvalidRequestException | MessageCreationException e){
                    logError("Wi-Fi connection couldn't be requested "+ e);
                    // Request errors restart the flow. The Bluetooth exceptions below are left to
                    // the Bluetooth callbacks, and no timeout runs in that case.
                    handleConnectionError();
                } catch (BluetoothDisabledException | NotPairedException | NotConnectedException e) {
                    //Nothing to do
                }
            }
        }
    }

    /**
     * There is no timeout here. Completion arrives through onWifiP2pInitialized, and an
     * ADAPTER_BUSY error leads to another call.
     */
    @Override
    protected void initializeWifiConnection() {
        synchronized (lock) {
            logDebug("initializeWifiConnection()");
            if(wlanController == null){
                logError("Connection already stopped or not started");
                return;
            }
            wlanController.initializeWifiAdapter();
        }
    }

    @Override
    protected void startWifiConnection() {
        synchronized (lock) {
            logDebug("startWifiConnection() with " + credentials);
            if(wlanController == null){
                logError("Connection already stopped or not started");
                return;
            }
            if (credentials != null) {
                try {
                    // The credentials' device address is passed as the ssid argument, with 30 as
                    // the timeout, which WlanController documents in seconds. Null credentials or
                    // a null address start nothing and leave the state at WIFI_CONNECTING.
                    String ssid = credentials.getDeviceAddress();
                    if(ssid != null) {
                        wlanController.connectWithTimeout(ssid, 30);
                    }
                } catch (WifiException e) {
                    logError("Wi-Fi connection couldn't be started "+ e);
                    handleConnectionError();
                }
            }
        }
    }

    /**
     * The states call this after switching to WIFI_DISCONNECTED. A second stopInternalConnection
     * in handleConnectionError repeats an update to that same state.
     */
    @Override
    protected void onWifiConnectionClosedErroneously() {
        synchronized (lock) {
            logError("onWifiConnectionClosedErroneously()");
            handleConnectionError();
        }
    }

    /**
     * These hooks do nothing in this flow; WIFI_CONNECTING calls onWifiConnected after switching
     * to WIFI_CONNECTED.
     */
    @Override
    protected void onWifiConnected() {}

    @Override
    protected void onIviRequest(ConnectionError error) {}

    @Override
    public void onIviDisconnected() {}

    @Override
    protected void onBluetoothConnected() {}

    @Override
    protected void onWifiEnabled() {}

    @Override
    protected void onWifiDisabled() {}

    @Override
    protected void onWifiRequestTimeout() {}

    /**
     * Timeout if no response callback is called, after a certain duration.
     */
    private class RequestTimeoutTask implements Runnable {
        @Override
        public void run() {
            synchronized (lock) {
                // A task that fires after the flow has moved on does nothing. For example, if
                // credentials arrived and the state is WIFI_CONNECTING, the task is ignored.
                if (state == WifiState3.WIFI_REQUESTED || state == WifiState3.WIFI_DISABLED) {
                    logError("Wi-Fi connection request timeout reached -> Retry");
                    handleConnectionError();
                }
            }
        }
    }
}
