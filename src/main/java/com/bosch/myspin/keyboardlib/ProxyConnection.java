/*
 * Runs the Bluetooth phase of the connection itself. Once the IVI reports its protocol version, it
 * builds a version-specific ConnectivityContext and routes events to it. Incoming callbacks go
 * first to this object's own state machine through super, then to the delegate if one exists. The
 * object also passes itself to the delegate's constructor and to its setWlanController, so the
 * delegate's outbound WlanController calls come back here and reach the outer wlanController only
 * while a delegate is attached. Every entry point and the scheduled timeout task synchronize on
 * the shared lock, so handlers never interleave; most calls only log while wlanController is null.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.wlan.ConnectivityState;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sets up the Bluetooth connection and delegates the Wi-Fi part to a protocol-specific connection.
 */
public class ProxyConnection extends ConnectivityContext implements WlanController, RequestTimer {

    /**
     * Protocol-specific connection for the Wi-Fi phase: created in onWifiEnabled, stopped and
     * nulled in stopInternalConnection and onWifiDisabled, and null at all other times.
     */
    private ConnectivityContext delegateConnection;

    /**
     * Holds at most one pending timeout; null when nothing is scheduled. A fresh executor is
     * created per postDelayed call and discarded on cancel.
     */
    private ScheduledExecutorService timeoutExecutor;

    public ProxyConnection(final boolean loggingEnabled) {
        super(loggingEnabled);
        // startInternalConnection acts only from BLUETOOTH_DISCONNECTED, so the object must start
        // in this state for the first setWlanController to do anything.
        state = ConnectivityStateMachine.BLUETOOTH_DISCONNECTED;
    }

    /**
     * While a delegate exists, its Wi-Fi-phase state is reported instead of this object's
     * Bluetooth-phase state.
     */
    @Override
    public ConnectivityState getConnectivityState() {
        synchronized (lock) {
            if (delegateConnection != null) {
                return delegateConnection.getConnectivityState();
            }
            return super.getConnectivityState();
        }
    }

    @Override
    public String getStateDescription() {
        synchronized (lock) {
            final StringBuilder builder = new StringBuilder();
            builder.append("BT: ").append(state).append(" [BT: ").append(getBluetoothState()).append(", Wi-Fi: ")
                    .append(getWifiAdapterState()).append("]");
            // The delegate's description is appended directly after the closing bracket, with no
            // separator.
            if (delegateConnection != null) {
                builder.append(delegateConnection.getStateDescription());
            }
            return builder.toString();
        }

    }

    @Override
    public void setWlanController(final WlanController wlanController) {
        synchronized (lock) {
            super.setWlanController(wlanController);
            logDebug("startConnection()");
            // Starting needs the controller already stored, because every step of
            // startInternalConnection ends up calling through wlanController.
            startInternalConnection();
        }
    }

    /**
     * Does nothing unless the state is BLUETOOTH_DISCONNECTED. Otherwise the checks run in a fixed
     * order and the first one that fails sets the state. For example, Bluetooth enabled and
     * paired, all permissions and location access granted, and a Wi-Fi adapter not yet initialized
     * give WIFI_NOT_INITIALIZED plus an adapter initialization request. Only when every check
     * passes does it move to BLUETOOTH_CONNECTING and send the status code.
     */
    private void startInternalConnection() {
        logDebug("startInternalConnection() - Currently: " + state);
        if (state == ConnectivityStateMachine.BLUETOOTH_DISCONNECTED) {
            final BluetoothPairingState bluetoothState = getBluetoothState();
            final WifiAdapterState wifiState = getWifiAdapterState();
            if (bluetoothState == BluetoothPairingState.BT_DISABLED) {
                updateState(ConnectivityStateMachine.BLUETOOTH_DISABLED);
            } else if (bluetoothState == BluetoothPairingState.BT_NOT_PAIRED) {
                updateState(ConnectivityStateMachine.BLUETOOTH_NOT_PAIRED);
            } else if (!hasSystemAlertWindow2()) {
                updateState(ConnectivityStateMachine.SYSTEM_ALERT_WINDOW_PERMISSION_NOT_GRANTED);
            } else if (!hasLocationPermission2()) {
                updateState(ConnectivityStateMachine.LOCATION_PERMISSION_NOT_GRANTED);
            }
            else if (!hasLocationAccess2()) {
                updateState(ConnectivityStateMachine.LOCATION_ACCESS_NOT_ENABLED);
            } else if (wifiState == WifiAdapterState.WIFI_DISABLED) {
                updateState(ConnectivityStateMachine.WIFI_DISABLED);
            } else if (wifiState == WifiAdapterState.WIFI_NOT_INITIALIZED) {
                updateState(ConnectivityStateMachine.WIFI_NOT_INITIALIZED);
                initializeWifiConnection();
            } else {
                updateState(ConnectivityStateMachine.BLUETOOTH_CONNECTING);
                onBluetoothConnected();
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            logDebug("stopConnection()");
            // The delegate and Wi-Fi are torn down before the base class finishes its own stop.
            stopInternalConnection(false);
            super.stop();
        }
    }

    /**
     * Only the isRetry flag differs between callers: true leaves the state at
     * BLUETOOTH_RECREATE_ON_DISCONNECT, and retryConnection does not restart from that state.
     * False returns to BLUETOOTH_DISCONNECTED, the only state from which startInternalConnection
     * starts again.
     */
    private void stopInternalConnection(final boolean isRetry) {
        logDebug("stopInternalConnection() - Currently: " + state);
        if (wlanController != null) {
            if (delegateConnection != null) {
                // The pending timeout belongs to the delegate's work, so it is cancelled before
                // the delegate is stopped and can no longer fire against it.
                cancelTimeout();
                delegateConnection.stop();
                delegateConnection = null;
            }
            if (isRetry) {
                updateState(ConnectivityStateMachine.BLUETOOTH_RECREATE_ON_DISCONNECT);
            } else {
                updateState(ConnectivityStateMachine.BLUETOOTH_DISCONNECTED);
            }
            wlanController.closeWifi();
            logDebug("Connection stopped");
        } else {
            logDebug("Already stopped or not started");
        }
    }

    @Override
    public void onIviDisconnected() {
        synchronized (lock) {
            logDebug("checkPermissions() - Currently: " + state);
            // Only a stop at a permission or location check is retried here, so the check runs
            // again; other states ignore this event.
            if (state == ConnectivityStateMachine.SYSTEM_ALERT_WINDOW_PERMISSION_NOT_GRANTED
                    || state == ConnectivityStateMachine.LOCATION_PERMISSION_NOT_GRANTED
                    || state == ConnectivityStateMachine.LOCATION_ACCESS_NOT_ENABLED) {
                retryConnection();
            }
        }
    }

    @Override
    public void retryConnection() {
        synchronized (lock) {
            logDebug("retryConnection() - Currently: " + state);
            if (wlanController != null) {
                // For idle, error and permission states, the state is reset to
                // BLUETOOTH_DISCONNECTED first, which is the guard startInternalConnection needs.
                // In any other state the retry is left to the delegate, and nothing happens if
                // there is none.
                if (state == ConnectivityStateMachine.BLUETOOTH_DISCONNECTED
                        || state == ConnectivityStateMachine.BLUETOOTH_ERROR
                        || state == ConnectivityStateMachine.SYSTEM_ALERT_WINDOW_PERMISSION_NOT_GRANTED
                        || state == ConnectivityStateMachine.LOCATION_PERMISSION_NOT_GRANTED
                        || state == ConnectivityStateMachine.LOCATION_ACCESS_NOT_ENABLED) {
                    updateState(ConnectivityStateMachine.BLUETOOTH_DISCONNECTED);
                    startInternalConnection();
                } else if (delegateConnection != null) {
                    delegateConnection.retryConnection();
                }
            } else {
                logDebug("Not started");
            }
        }
    }


    @Override
    public void onBluetoothConnectionChanged(final BluetoothEvent event, final BluetoothCloseReason reason) {
        synchronized (lock) {
            // Each forwarded event updates this object's own state through super before the
            // delegate sees it, and the delegate only gets it while it exists.
            super.onBluetoothConnectionChanged(event, reason);
            if (delegateConnection != null) {
                delegateConnection.onBluetoothConnectionChanged(event, reason);
            }
        }
    }

    @Override
    public void onIviWlanStateChanged(final IviState state) {
        synchronized (lock) {
            super.onIviWlanStateChanged(state);
            if (delegateConnection != null) {
                delegateConnection.onIviWlanStateChanged(state);
            }
        }
    }

    @Override
    public void onIviWlanStateResponse(final IviState state) {
        synchronized (lock) {
            super.onIviWlanStateResponse(state);
            if (delegateConnection != null) {
                delegateConnection.onIviWlanStateResponse(state);
            }
        }
    }

    @Override
    public void onIviErrorNotification(final IviErrorCode error) {
        synchronized (lock) {
            super.onIviErrorNotification(error);
            if (delegateConnection != null) {
                delegateConnection.onIviErrorNotification(error);
            }
        }
    }

    @Override
    public ConnectionState onPhoneWlanStateRequest() {
        synchronized (lock) {
            if (delegateConnection != null) {
                return delegateConnection.onPhoneWlanStateRequest();
            } else {
                return super.onPhoneWlanStateRequest();
            }
        }
    }

    /**
     * Unlike the other forwarders, this one skips super and goes only to the delegate, so the
     * response is dropped when there is no delegate.
     */
    @Override
    public void onWifiApPskConnectionResponse(final String ssid, final String key, final String bssid) {
        synchronized (lock) {
            if (delegateConnection != null) {
                delegateConnection.onWifiApPskConnectionResponse(ssid, key, bssid);
            }
        }
    }

    @Override
    public void onWifiP2pPbcConnectionResponse(final String bssid) {
        synchronized (lock) {
            super.onWifiP2pPbcConnectionResponse(bssid);
            if (delegateConnection != null) {
                delegateConnection.onWifiP2pPbcConnectionResponse(bssid);
            }
        }
    }

    @Override
    public void onWifiP2pPinConnectionResponse(final String pin, final String bssid, final String ssid) {
        synchronized (lock) {
            super.onWifiP2pPinConnectionResponse(pin, bssid, ssid);
            if (delegateConnection != null) {
                delegateConnection.onWifiP2pPinConnectionResponse(pin, bssid, ssid);
            }
        }
    }

    @Override
    public void onWifiP2pInitialized(final String address) {
        synchronized (lock) {
            super.onWifiP2pInitialized(address);
            if (delegateConnection != null) {
                delegateConnection.onWifiP2pInitialized(address);
            }
        }
    }

    @Override
    public void onWifiP2pConnectionStateChanged(final WifiEvent event, final WifiError error) {
        synchronized (lock) {
            super.onWifiP2pConnectionStateChanged(event, error);
            if (delegateConnection != null) {
                delegateConnection.onWifiP2pConnectionStateChanged(event, error);
            }
        }
    }

    @Override
    public void onWifiP2pConnectionClosed() {
        synchronized (lock) {
            super.onWifiP2pConnectionClosed();
            if (delegateConnection != null) {
                delegateConnection.onWifiP2pConnectionClosed();
            }
        }
    }

    /**
     * Passes 20 as the timeoutSeconds argument. If the controller reports an existing or
     * in-progress connection, that connection is stopped in retry mode. Pairing and
     * disabled-Bluetooth failures are ignored here, and the state stays at BLUETOOTH_CONNECTING.
     */
    @Override
    protected void onBluetoothConnected() {
        synchronized (lock) {
            if (wlanController != null) {
                try {
                    logDebug("startBluetoothConnection() with 20s timeout");
                    wlanController.sendStatusCode(20);
                } catch (final AlreadyConnectedException e) {
                    logDebug("Current connection stopped to start new.");
                    stopInternalConnection(true);

                } catch (final ConnectionInProgressException e) {
                    logDebug("Current connection stopped to start new.");
                    stopInternalConnection(true);
                } catch (final NotPairedException e) {
                // Do nothing
                } catch (final BluetoothDisabledException e) {
                    // Do nothing
                }
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    /**
     * Chooses the delegate type from the protocol version in the IVI info: V2 builds
     * WifiP2pConnection and V3 builds WlanP2PProtocolV3. Each gets the current adapter state and
     * device address so it starts from what this object already knows, then receives this object
     * as its WlanController.
     */
    @Override
    protected void onWifiEnabled() {
        synchronized (lock) {
            try {
                logDebug("onBluetoothConnectionEstablished()");
                if (wlanController != null) {
                    final IviInfo wifiInfo = wlanController.getWifiInfo();
                    if (wifiInfo != null) {
                        logDebug("Connected with " + wifiInfo.getDeviceName() + " protocol: " + wifiInfo.getProtocolVersion());
                        switch (wifiInfo.getProtocolVersion()) {
                            case V2:
                                delegateConnection = new WifiP2pConnection(loggingEnabled, getWifiAdapterState(), deviceAddress, this);
                                break;
                            case V3:
                                delegateConnection = new WlanP2PProtocolV3(loggingEnabled, getWifiAdapterState(), deviceAddress, this);
                                break;
                            default:
                                break;
                        }
                        logDebug("onBluetoothConnectionEstablished()");
                        delegateConnection.setWlanController(this);
                    } else {
                        logError("No information about connected IVI available -> Retry connection");
                        try {
                            wlanController.sendIviRequest(ConnectionError.UNKNOWN);
                        } catch (final MessageCreationException e) {
                            logError("Phone Error " + ConnectionError.UNKNOWN + " couldn't be send " + e);
                        }
                        stopInternalConnection(true);
                    }
                } else {
                    logError("Connection already stopped or not started");
                }
            } catch (final NotPairedException e) {
            	// Do nothing
            } catch (final BluetoothDisabledException e) {
            	// Do nothing
            } catch (final NotConnectedException e) {
            	// Do nothing
            }
        }
    }

    /**
     * Removes the delegate like stopInternalConnection, but calls stopConnection on the outer
     * controller instead of closeWifi, and leaves this object's state unchanged.
     */
    @Override
    protected void onWifiDisabled() {
        synchronized (lock) {
            logDebug("onBluetoothConnectionClosedIntentionally()");
            if (wlanController != null) {
                if (delegateConnection != null) {
                    cancelTimeout();
                    delegateConnection.stop();
                    delegateConnection = null;
                }
                wlanController.stopConnection();
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    @Override
    protected void initializeWifiConnection() {
        synchronized (lock) {
            logDebug("initializeWifiConnection()");
            if (wlanController != null) {
                wlanController.initializeWifiAdapter();
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    @Override
    protected void startWifiConnection() {
        // We are not responsible for this function
    }

    @Override
    protected void onWifiConnected() {
        // We are not responsible for this function
    }

    @Override
    protected void onWifiConnectionClosedErroneously() {
        // We are not responsible for this function
    }

    @Override
    protected String getLogTag() {
        return "MySpin:WlanP2P:ProxyProtocol";
    }

    @Override
    public void sendStatusCode(final int timeoutSeconds) {
        // We are not responsible for this function
    }

    /**
     * This and the following WlanController methods are the delegate's outbound path. Each
     * forwards to the outer controller only while a delegate is attached. When the controller is
     * set but there is no delegate, the call is dropped without a log entry, and a thrown
     * exception passes straight back to the delegate.
     */
    @Override
    public void sendIviRequest(final ConnectionError error)
            throws BluetoothDisabledException, NotPairedException, NotConnectedException, MessageCreationException {
        synchronized (lock) {
            if (wlanController != null) {
                if (delegateConnection != null) {
                    wlanController.sendIviRequest(error);
                }
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    @Override
    protected void onIviRequest(final ConnectionError error) {
        // We are not responsible for this function
    }

    @Override
    public void sendPhoneState()
            throws BluetoothDisabledException, NotPairedException, NotConnectedException, MessageCreationException {
        synchronized (lock) {
            if (wlanController != null) {
                if (delegateConnection != null) {
                    wlanController.sendPhoneState();
                }
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    @Override
    public void stopConnection() {
        // We are not responsible for this function
    }

    @Override
    public void connectWithTimeout(final String ssid, final int timeoutSeconds) throws WifiException {
        synchronized (lock) {
            if (wlanController != null) {
                if (delegateConnection != null) {
                    wlanController.connectWithTimeout(ssid, timeoutSeconds);
                }
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    @Override
    public void requestWifiConnection(final String ssid) throws BluetoothDisabledException, NotPairedException,
            NotConnectedException, InvalidRequestException, MessageCreationException {
        synchronized (lock) {
            if (wlanController != null) {
                if (delegateConnection != null) {
                    wlanController.requestWifiConnection(ssid);
                }
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    @Override
    public void initializeWifiAdapter() {
        synchronized (lock) {
            if (wlanController != null) {
                if (delegateConnection != null) {
                    wlanController.initializeWifiAdapter();
                }
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    @Override
    public void resetWifi() throws RetryException {
        synchronized (lock) {
            if (wlanController != null) {
                if (delegateConnection != null) {
                    wlanController.resetWifi();
                }
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    @Override
    public void startP2pConnection(final String interestedIps, final String pin, final String deviceName,
            final long timeoutSeconds) throws WifiException {
        synchronized (lock) {
            if (wlanController != null) {
                if (delegateConnection != null) {
                    wlanController.startP2pConnection(interestedIps, pin, deviceName, timeoutSeconds);
                }
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    @Override
    public IviInfo getWifiInfo() {
        return null;
        // We are not responsible for this function
    }

    @Override
    public void updateConnectivityState(final ConnectivityState state) {
        synchronized (lock) {
            if (wlanController != null) {
                if (delegateConnection != null) {
                    logDebug("Forward " + state + " to external receiver");
                    wlanController.updateConnectivityState(state);
                }
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    @Override
    public void sendPhoneWlanState(final ConnectionState state)
            throws BluetoothDisabledException, NotPairedException, NotConnectedException, MessageCreationException {
        synchronized (lock) {
            if (wlanController != null) {
                if (delegateConnection != null) {
                    wlanController.sendPhoneWlanState(state);
                }
            } else {
                logError("Connection already stopped or not started");
            }
        }
    }

    /**
     * These three return false regardless of the device. startInternalConnection runs its checks
     * through hasSystemAlertWindow2, hasLocationPermission2 and hasLocationAccess2, not through
     * these.
     */
    @Override
    public boolean hasSystemAlertWindow() {
        return false;
    }
    @Override
    public boolean hasLocationAccess() {
        return false;
    }
    @Override
    public boolean hasLocationPermission() {
        return false;
    }




    @Override
    protected void onWifiRequestTimeout() {
        // We are not responsible for this function
    }

    @Override
    protected void onBluetoothConnectionClosedErroneously() {
        // We are not responsible for this function
    }

    @Override
    protected void requestWifiConnection() {
        // We are not responsible for this function
    }

    @Override
    public void closeWifi() {
        // We are not responsible for this function
    }

    /**
     * Only one timeout can be pending: any earlier one is cancelled first. For example,
     * postDelayed(a, 20) followed by postDelayed(b, 5) runs only b, after 5 seconds. The task runs
     * under the lock, so it waits for any handler in progress and sees consistent state.
     */
    @Override
    public void postDelayed(final Runnable task, final int timeoutSeconds) {
        synchronized (lock) {
            cancelTimeout();
            timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            logDebug("Schedule timeout in " + timeoutSeconds + "s");
            timeoutExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        logDebug("Timeout reached -> Run timeout task");
                        task.run();
                    }
                }
            }, timeoutSeconds, TimeUnit.SECONDS);
        }
    }

    @Override
    public void cancelTimeout() {
        synchronized (lock) {
            if (timeoutExecutor != null) {
                logDebug("Cancel scheduled timeout");
                // shutdownNow discards the scheduled task, and the executor is never reused; the
                // next postDelayed creates a new one.
                timeoutExecutor.shutdownNow();
                timeoutExecutor = null;
            }
        }
    }

    /**
     * From idle or error, this does a full stop with the state reset to BLUETOOTH_DISCONNECTED,
     * then a fresh start. From any other state it stops in retry mode. In both cases the outer
     * controller is then asked to retry Wi-Fi.
     */
    @Override
    public void retryWifiConnection() {
        synchronized (lock) {
            logError("onConnectionClosedErroneously() - > Retry Bluetooth connection");
            if (wlanController != null) {
                if (state == ConnectivityStateMachine.BLUETOOTH_DISCONNECTED
                        || state == ConnectivityStateMachine.BLUETOOTH_ERROR) {
                    stopInternalConnection(false);
                    startInternalConnection();
                } else {
                    stopInternalConnection(true);
                }
                wlanController.retryWifiConnection();
            } else {
                logError("Connection already stopped or not started");
            }

        }
    }

}
