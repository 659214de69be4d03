/*
 * Runs the phone side of a Wi-Fi P2P connection handshake with the IVI through a WlanController,
 * keeping a WifiState and a phone WLAN state under the shared lock. Setting a controller starts
 * the flow: by adapter state it initializes the adapter, waits, or sends the phone state and arms
 * a 20-unit RequestTimeoutTask on the one RequestTimer, which is cancelled before it is rearmed or
 * on stop. P2P responses cancel that timeout and hand over to the superclass, and
 * startWifiConnection dispatches stored credentials to a PIN or PBC connect. Message-creation
 * failures report an error to the IVI and end in stopAfterError, while Bluetooth-unavailable
 * exceptions are silently ignored.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Wi-Fi P2P connection for protocol version 3.
 */
public class WlanP2PProtocolV3 extends ConnectivityContext {

    /** Timer for the request timeouts. */
    private RequestTimer requestTimer;

    /**
     * Creates the WLAN protocol V3 for WLAN P2P connection.
     */
    WlanP2PProtocolV3(final boolean showLog, final WifiAdapterState currentWifiAdapterState,
                      final String wlanP2PWlanDeviceAddress, final RequestTimer aRequestTimer) {
        super(showLog);

        // The timer is stored before setWifiAdapterState runs, because later paths cancel or post
        // on it.
        requestTimer = aRequestTimer;

        // DISCONNECTED is the only state in which startInternalConnection acts, so the first
        // setWlanController call starts the connection.
        state = WifiState.WIFI_DISCONNECTED;
        deviceAddress = wlanP2PWlanDeviceAddress;

        // If wlanController is still null here, setPhoneWlanState only logs an error and returns,
        // so nothing is sent to the IVI during construction.
        setWifiAdapterState(currentWifiAdapterState);
    }


    @Override
    public String getStateDescription() {
        synchronized (lock) {
            return "WIFI: " + this.state;
        }
    }

    public boolean isDisconnectedOrError() {
        synchronized (lock) {
            // The monitor is reentrant, so retryConnection can call this while already holding the
            // lock.
            if ((state == WifiState.WIFI_DISCONNECTED)||(state == WifiState.WIFI_ERROR)){
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getLogTag() {
        return "MySpin:WlanP2P:ProtocolV3";
    }

    @Override
    void setWifiAdapterState(final WifiAdapterState newState) {
        synchronized (lock) {
            // The old value is read before the superclass update so a real change can be detected;
            // passing the same adapter state twice updates nothing.
            WifiAdapterState oldState = getWifiAdapterState();

            super.setWifiAdapterState(newState);

            if (oldState != newState) {
                logDebug("Update PhoneWlanState due to changed Wi-Fi adapter state.");
                // Maps NOT_INITIALIZED and DISABLED to DISABLED and ENABLED to READY; other
                // adapter values leave the phone WLAN state unchanged, and WifiState is not
                // touched here.
                switch (newState) {
                    case WIFI_NOT_INITIALIZED:
                        setPhoneWlanState(ConnectionState.DISABLED);
                        break;
                    case WIFI_DISABLED:
                        setPhoneWlanState(ConnectionState.DISABLED);
                        break;
                    case WIFI_ENABLED:
                        setPhoneWlanState(ConnectionState.READY);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onIviDisconnected() {
        // Nothing to do here.
    }

    /**
     * Sends the new PhoneWlanState to the IVI if it changed.
     */
    @Override
    protected void setPhoneWlanState(final ConnectionState newPhoneWlanState) {
        synchronized (lock) {
            // Without a controller, neither the stored phone WLAN state is updated nor a message
            // is sent.
            if (wlanController == null) {
                logError("Connection already stopped or not started");
                return;
            }

            ConnectionState oldPhoneWlanState = getPhoneWlanState();

            super.setPhoneWlanState(newPhoneWlanState);

            // Compares with what the superclass now reports rather than with the argument, so
            // READY set twice in a row sends only one message.
            if (oldPhoneWlanState != getPhoneWlanState()) {
                try {
                    logDebug("Send new phoneWlanState: " + newPhoneWlanState);
                    wlanController.sendPhoneWlanState(newPhoneWlanState);
                } catch (MessageCreationException exception) {
                    logError("Sending the phoneWlanState " + newPhoneWlanState + " failed " + exception);
                    // forceSend false allows one fallback attempt with UNKNOWN if this error
                    // message also cannot be built.
                    sendPhoneError(ConnectionError.UNKNOWN, false);
                    // Resets local state and asks the controller to retry, so the connection
                    // restarts from scratch.
                    stopAfterError();
                } catch (BluetoothDisabledException e) {
                    //Bluetooth is disabled; no need to send the state.
                } catch (NotPairedException e) {
                    //Android device is not paired with the IVI;
                    // no need to send the state.
                } catch (NotConnectedException e) {
                    //Bluetooth RFCOMM connection isn't active;
                    // no need to send the state.
                }
            }
        }
    }

    @Override
    protected void onWifiEnabled() {
        // Nothing to do here.
    }

    @Override
    protected void onWifiDisabled() {
        // Nothing to do here.
    }

    @Override
    public void setWlanController(final WlanController controller) {
        synchronized (lock) {
            // The superclass gets the controller first so startInternalConnection and the methods
            // it calls see it instead of hitting their null guards.
            super.setWlanController(controller);
            logDebug("startConnection()");
            startInternalConnection();
        }
    }

    /**
     * Starts the connection according to the current Wi-Fi adapter state.
     */
    private void startInternalConnection() {
        logDebug("startInternalConnection() - Currently: " + state);

        // Outside DISCONNECTED this only logs; stop, retryConnection and the timeout task all set
        // DISCONNECTED before calling in.
        if (state == WifiState.WIFI_DISCONNECTED) {
            // Clears an earlier timeout so at most the one armed in the ENABLED branch stays
            // pending.
            requestTimer.cancelTimeout();

            switch (getWifiAdapterState()) {
                case WIFI_NOT_INITIALIZED:
                    updateState(WifiState.WIFI_NOT_INITIALIZED);
                    setPhoneWlanState(ConnectionState.DISABLED);
                    // Only asks the controller to initialize the adapter; WifiState stays
                    // NOT_INITIALIZED here.
                    initializeWifiConnection();
                    break;
                case WIFI_DISABLED:
                    updateState(WifiState.WIFI_DISABLED);
                    setPhoneWlanState(ConnectionState.DISABLED);
                    break;
                case WIFI_ENABLED:
                    updateState(WifiState.WIFI_IVI_NOT_READY);
                    setPhoneWlanState(ConnectionState.READY);
                    // Called directly, not as a timeout, to send the phone state and arm the
                    // request timer; IVI_NOT_READY is one of the two states in which that timer
                    // retries.
                    onWifiRequestTimeout();
                    break;
                default:
                    break;
            }
            logDebug("Connection started");
        }
    }


    @Override
    public void stop() {
        synchronized (lock) {
            logDebug("stopConnection()");
            // Local state and timer are reset before the superclass stop runs.
            stopInternalConnection();
            super.stop();
        }
    }

    /**
     * Stops the connection and any pending request timeout.
     */
    private void stopInternalConnection() {
        logDebug("stopInternalConnection() - Currently: " + state);

        // With the state at DISCONNECTED, a timeout task that still fires does nothing, and a
        // later retry or new controller can start again.
        updateState(WifiState.WIFI_DISCONNECTED);

        logDebug("Stop any request timeout");
        requestTimer.cancelTimeout();

        logDebug("Connection stopped, but connecting and connected Wi-Fi connection is not affected");
    }

    @Override
    public void retryConnection() {
        synchronized (lock) {
            logDebug("retryConnection() - Currently: " + state);
            // Only DISCONNECTED or ERROR restart; ERROR is set when the IVI answers with the AP
            // type, so this is the way out of it.
            if (isDisconnectedOrError()) {
                updateState(WifiState.WIFI_DISCONNECTED);
                startInternalConnection();
            }
        }
    }

    /**
     * Stops the connection after an error that can't be retried.
     */
    private void stopAfterError() {
        synchronized (lock) {
            logDebug("Connection stopped due to an error and can't be retried");

            if (wlanController == null) {
                logError("Connection already stopped");
                return;
            }

            // Local state is reset first, then the controller is asked to retry the Wi-Fi
            // connection.
            stopInternalConnection();

            wlanController.retryWifiConnection();
        }
    }

    @Override
    protected void onBluetoothConnected() {
        // Nothing to do here.
    }

    @Override
    protected void onBluetoothConnectionClosedErroneously() {
        synchronized (lock) {
            logError("Bluetooth connection closed erroneously");

            stopAfterError();
        }
    }

    @Override
    public void onWifiApPskConnectionResponse(final String connectionType,
                                              final String networkName,
                                              final String password) {
        synchronized (lock) {
            logDebug("onWifiApPskConnectionResponse(" + connectionType + ", " +
                    networkName + ", " + (password != null ? "***" : null) + ")");
            // An AP answer is handled only while a request is pending; after it the state stays
            // ERROR until retryConnection is called.
            if (state == WifiState.WIFI_REQUESTED) {
                logDebug("Stop request timeout");
                requestTimer.cancelTimeout();
                logError("Connection type AP is not supported -> Manual Retry");
                updateState(WifiState.WIFI_ERROR);
                sendPhoneError(ConnectionError.INTERNAL, false);
            }
        }
    }

    @Override
    protected void onWifiConnected() {
        // No lock here, but setPhoneWlanState takes it.
        setPhoneWlanState(ConnectionState.CONNECTED);
    }

    @Override
    protected void onWifiConnectionClosedErroneously() {
        // Nothing to do here.
    }

    @Override
    public void onWifiP2pPbcConnectionResponse(final String wlanSsid) {
        synchronized (lock) {
            // The timer is cancelled only when a request is pending, yet the superclass always
            // gets the response.
            if (state == WifiState.WIFI_REQUESTED) {
                logDebug("Stop request timeout");
                requestTimer.cancelTimeout();
            }

            super.onWifiP2pPbcConnectionResponse(wlanSsid);
        }
    }

    @Override
    public void onWifiP2pPinConnectionResponse(String wlanName, String wlanPassword, String wlanDeviceName) {
        synchronized (lock) {
            if (state == WifiState.WIFI_REQUESTED) {
                logDebug("Stop request timeout");
                requestTimer.cancelTimeout();
            }

            super.onWifiP2pPinConnectionResponse(wlanName, wlanPassword, wlanDeviceName);
        }
    }

    /**
     * Requests the IVI state and starts the request timeout.
     */
    @Override
    protected void onWifiRequestTimeout() {
        synchronized (lock) {
            logDebug("requestIviState()");

            if (wlanController == null) {
                logError("Connection already stopped or not started");
                return;
            }

            try {
                // If this throws one of the Bluetooth exceptions, postDelayed is skipped, so no
                // timeout is armed and nothing retries until another call.
                wlanController.sendPhoneState();

                // The unit follows the name; with the adapter enabled and no answer, the task
                // restarts via startInternalConnection, which calls this again, so the request
                // repeats every 20 s.
                final int requestTimeoutInSec = 20;
                requestTimer.postDelayed(new RequestTimeoutTask(), requestTimeoutInSec);
                logDebug("Request Timeout started with " + requestTimeoutInSec + "s");
            } catch (MessageCreationException exception) {
                logError("IVI state couldn't be requested " + exception);
                sendPhoneError(ConnectionError.UNKNOWN, false);
                stopAfterError();
            } catch (BluetoothDisabledException e) {
                //Bluetooth is disabled; no need to send the state.
            } catch (NotPairedException e) {
                //Android device is not paired with the IVI;
                // no need to send the state.
            } catch (NotConnectedException e) {
                //Bluetooth RFCOMM connection isn't active;
                // no need to send the state.
            }
        }
    }

    @Override
    protected void onIviRequest(ConnectionError error) {
        synchronized (lock) {
            logDebug("sendError(" + error + ")");
            // forceSend false: if this error cannot be built, UNKNOWN is tried once instead.
            sendPhoneError(error, false);
        }
    }

    @Override
    protected void requestWifiConnection() {
        synchronized (lock) {
            logDebug("requestWifiConnection() to " + deviceAddress);

            if (wlanController == null) {
                logError("Connection already stopped or not started");
                return;
            }

            // With no device address nothing is requested and no error is reported.
            if (deviceAddress != null) {
                try {
                    wlanController.requestWifiConnection(deviceAddress);
                } catch (MessageCreationException ex) {
                    logError("Wi-Fi connection couldn't be requested " + ex);
                    sendPhoneError(ConnectionError.UNKNOWN, false);
                    stopAfterError();
                } catch (InvalidRequestException invalidRequest) {
                    logError("Wi-Fi connection couldn't be requested " + invalidRequest);
                    // forceSend true: if INTERNAL cannot be sent it is only logged, with no
                    // UNKNOWN fallback.
                    sendPhoneError(ConnectionError.INTERNAL, true);
                    stopAfterError();
                } catch (BluetoothDisabledException e) {
                    //Bluetooth is disabled; no need to send the state.
                } catch (NotPairedException e) {
                    //Android device is not paired with the IVI;
                    // no need to send the state.
                } catch (NotConnectedException e) {
                    //Bluetooth RFCOMM connection isn't active;
                    // no need to send the state.
                }
            }
        }
    }

    @Override
    protected void initializeWifiConnection() {
        synchronized (lock) {
            logDebug("initializeWifiConnection()");

            if (wlanController == null) {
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

            // Null credentials do nothing; connection types other than PIN and PBC match no case
            // and also do nothing.
            if (credentials != null) {
                try {
                    switch (credentials.getConnectionType()) {
                        case PIN:
                            connectPin(credentials);
                            break;
                        case PBC:
                            connectPbc(credentials);
                            break;
                    }
                } catch (WifiException exception) {
                    logError("Connection couldn't be started " + exception);
                    sendPhoneError(ConnectionError.INTERNAL, false);
                    stopAfterError();
                }
            }
        }
    }

    /**
     * Start connection with PBC credentials
     */
    private void connectPbc(WpsCredentials credentials) throws WifiException {
        synchronized (lock) {
            if (wlanController == null) {
                logError("Connection already stopped or not started");
                return;
            }

            try {
                // The target passed to connectWithTimeout is the credentials' device address; if
                // it is null nothing is started.
                String wlanSsid = credentials.getDeviceAddress();
                if (wlanSsid != null) {
                    final int pbcTimoutInSec = 20;
                    logDebug("connectPBC() with timeout " + pbcTimoutInSec + "s");
                    wlanController.connectWithTimeout(wlanSsid, pbcTimoutInSec);
                }
            } catch (ConnectionBusyException busy) {
                // On busy the running connection is reset and this method calls itself, repeating
                // as long as the controller reports busy; a RetryException from the reset or the
                // retry ends the attempt with no error sent.
                try {
                    // Reset the running connection and try again.
                    logDebug("Current connection stopped to start new.");
                    wlanController.resetWifi();
                    connectPbc(credentials);
                } catch (RetryException retry) {
                }
            }
        }
    }

    /**
     * Start connection with PIN credentials
     */
    private void connectPin(WpsCredentials credentials) throws WifiException {
        synchronized (lock) {
            if (wlanController == null) {
                logError("Connection already stopped or not started");
                return;
            }

            try {
                String wlanSsid = credentials.getSsid();
                String wlanPassword = credentials.getPassword();
                String deviceAddress = credentials.getDeviceAddress();

                // All three values are required; if any is null nothing is started and no error is
                // reported.
                if (wlanSsid != null && wlanPassword != null && deviceAddress != null) {
                    final long pinTimoutInSec = 20L;
                    logDebug("PIN() with timeout " + pinTimoutInSec + "s");
                    // The controller takes the password first, then the SSID, the device address
                    // and the timeout.
                    wlanController.startP2pConnection(wlanPassword, wlanSsid, deviceAddress, pinTimoutInSec);
                }
            } catch (ConnectionBusyException busy) {
                // Same busy handling as connectPbc: reset, recurse, and drop a RetryException
                // without reporting.
                try {
                    // Reset the running connection and try again.
                    logError("Current connection stopped to start new.");
                    wlanController.resetWifi();
                    connectPin(credentials);
                } catch (RetryException retry) {
                }
            }
        }
    }

    /**
     * Retries the connection if the IVI didn't answer the iviState message or the Wi-Fi
     * connection request in time.
     */
    private class RequestTimeoutTask implements Runnable {

        /**
         * Behavior triggered by the timer.
         */
        @Override
        public void run() {
            synchronized (lock) {
                // Accept timeout in case of IVI_NOT_READY or REQUESTED.
                if ((state == WifiState.WIFI_IVI_NOT_READY) || (state == WifiState.WIFI_REQUESTED)) {
                    logError("Wi-Fi connection request timeout reached - > Retry");
                    updateState(WifiState.WIFI_DISCONNECTED);
                    // Restarting rereads the adapter state, so an enabled adapter sends the phone
                    // state again and rearms the timer.
                    startInternalConnection();
                }
            }
        }
    }

    /**
     * Sends a phone error to the IVI.
     *
     * @param error     Error to send.
     * @param forceSend whether a failed send is only logged instead of retried with UNKNOWN.
     */
    private void sendPhoneError(final ConnectionError error, final boolean forceSend) {
        // Takes no lock itself; every caller shown already holds it.
        if (wlanController == null) {
            logError("Connection already stopped or not started");
            return;
        }

        try {
            wlanController.sendIviRequest(error);
        } catch (MessageCreationException exception) {
            // Recursion is at most two deep: a failed send with false retries UNKNOWN with true,
            // and that call only logs another failure.
            if (!forceSend) {
                logError("PhoneError " + error + " couldn't be send " + exception);
                // Send UNKNOWN instead, only once.
                sendPhoneError(ConnectionError.UNKNOWN, true);
            } else {
                logDebug("PhoneError " + error + " couldn't be send " + exception);
            }
        } catch (BluetoothDisabledException e) {
            //Bluetooth is disabled; no need to send the error.
        } catch (NotPairedException e) {
            //Android device is not paired with the IVI;
            // no need to send the error.
        } catch (NotConnectedException e) {
            //Bluetooth RFCOMM connection isn't active;
            // no need to send the error.
        }
    }

}
