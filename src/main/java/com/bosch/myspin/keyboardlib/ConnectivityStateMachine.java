/*
 * Enum whose constants are the connectivity states. Each constant reports a public
 * ConnectivityState through getConnectivityState and reacts to Bluetooth and Wi-Fi events by
 * calling updateState on the ConnectivityContext, followed by actions such as
 * onBluetoothConnected, onWifiEnabled, onWifiDisabled, initializeWifiConnection or
 * retryConnection. The enum-level methods keep two shared fields on the context current: the
 * Bluetooth pairing state and the Wi-Fi adapter state. Every override calls super first, so its
 * decision reads those fields after the event has been applied. Credential, IVI WLAN state and IVI
 * error callbacks do nothing in any state.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.wlan.ConnectivityState;

/**
 * State machine for the WLAN and bluetooth connectivity states.
 */
public enum ConnectivityStateMachine implements ConnectivityStateHandler
{
    /**
     * Bluetooth events in this state only pass through the shared pairing-state tracking of the
     * base method and cause no transition; only Wi-Fi adapter failures are acted on.
     */
    BLUETOOTH_DISCONNECTED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.BT_DISCONNECTED;
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent wifiEvent, WifiError wifiError) {
            // The base method leaves the adapter state unchanged for an ERROR event, so the check
            // below reads the value from before the event; an ERROR with any WifiError other than
            // ADAPTER_BUSY causes no retry.
            super.onWifiP2pConnectionStateChanged(context, wifiEvent, wifiError);
            if (WifiAdapterState.WIFI_NOT_INITIALIZED == context.getWifiAdapterState()
                    && WifiEvent.ERROR == wifiEvent
                    && WifiError.ADAPTER_BUSY == wifiError) {
                context.logError("Wi-Fi adapter initialization failed -> Retry initialization");
                context.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            // The base method has already reset the adapter state to WIFI_NOT_INITIALIZED, so an
            // ADAPTER_BUSY error during the requested reinitialization matches the retry check
            // above.
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry Initialization");
            context.initializeWifiConnection();
        }
    },

    /**
     * On disconnect, falls back to {@link #BLUETOOTH_DISCONNECTED} and recreates the connection.
     */
    BLUETOOTH_RECREATE_ON_DISCONNECT {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.BT_DISCONNECTED;
        }

        @Override
        public void onBluetoothConnectionChanged(ConnectivityContext connectivityContext, BluetoothEvent event, BluetoothCloseReason error) {
            // The base call runs first, so a DISCONNECTED event with a null error has already
            // moved the pairing state from BT_DISABLED or BT_NOT_PAIRED to BT_PAIRED before the
            // retry starts.
            super.onBluetoothConnectionChanged(connectivityContext, event, error);
            if (BluetoothEvent.DISCONNECTED == event) {
                // The state is set before retryConnection is called, so a later DISCONNECTED
                // event is handled by BLUETOOTH_DISCONNECTED and does not start another retry.
                connectivityContext.updateState(BLUETOOTH_DISCONNECTED);
                connectivityContext.retryConnection();
            }
        }
    },

    /**
     * Entered whenever a connection attempt is started through onBluetoothConnected; the event
     * switch below decides whether the attempt succeeded, must be repeated, or has to wait.
     */
    BLUETOOTH_CONNECTING {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.BT_CONNECTING;
        }

        @Override
        public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason error) {
            super.onBluetoothConnectionChanged(context, event, error);
            switch(event) {
                case CONNECTED:
                    context.logDebug("Bluetooth connection established");
                    // The state is changed before onWifiEnabled is called, so any callback that
                    // call triggers is handled by BLUETOOTH_CONNECTED rather than by this state.
                    context.updateState(BLUETOOTH_CONNECTED);
                    context.onWifiEnabled();
                    break;
                case NOT_PAIRED:
                    context.updateState(BLUETOOTH_NOT_PAIRED);
                    break;
                case DISABLED:
                    context.updateState(BLUETOOTH_DISABLED);
                    break;
                case DISCONNECTED:
                    // A null error is treated like an intentional CLOSE: the state becomes
                    // BLUETOOTH_DISCONNECTED and Wi-Fi is disabled.
                    if (error != null) {
                        switch (error) {
                            // UNKNOWN, INITIALIZATION_FAILED and TIMEOUT share one branch: the
                            // machine stays in BLUETOOTH_CONNECTING and calls onBluetoothConnected
                            // again, the same call other states use to start a connection.
                            case UNKNOWN:
                            case INITIALIZATION_FAILED:
                            case TIMEOUT:
                                context.logError("Bluetooth connection failed due to " + error + " -> Retry");
                                context.updateState(BLUETOOTH_CONNECTING);
                                context.onBluetoothConnected();
                                break;
                            case DISABLED:
                                context.logError("Bluetooth disabled -> Wait for enable and retry");
                                // The pairing state is set here because the base method sets
                                // BT_DISABLED only for a DISABLED event, not for a DISCONNECTED
                                // event whose reason is DISABLED; a later DISCONNECTED with a null
                                // error then flips it back to BT_PAIRED.
                                context.setBluetoothState(BluetoothPairingState.BT_DISABLED);
                                context.updateState(BLUETOOTH_DISABLED);
                                break;
                            case NOT_PAIRED:
                                context.logError("Bluetooth no longer paired-> Wait for pairing and retry");
                                // Same reason as above: the base method does not derive
                                // BT_NOT_PAIRED from a DISCONNECTED event, so the reason is copied
                                // into the pairing state here.
                                context.setBluetoothState(BluetoothPairingState.BT_NOT_PAIRED);
                                context.updateState(BLUETOOTH_NOT_PAIRED);
                                break;
                            case CLOSE:
                                context.logDebug("Bluetooth connection was closed intentionally");
                                context.updateState(BLUETOOTH_DISCONNECTED);
                                context.onWifiDisabled();
                                break;
                            case UNSUPPORTED_PROTOCOL_VERSION:
                                context.logError("IVI uses an unsupported protocol version -> Manual Retry");
                                // BLUETOOTH_ERROR has no Bluetooth override, so after this
                                // transition Bluetooth events start no automatic reconnect; only
                                // Wi-Fi adapter retries run there.
                                context.updateState(BLUETOOTH_ERROR);
                                break;
                            case UNSUPPORTED_CONNECTION_OPTIONS:
                                context.logError("IVI offers an incompatible connection type -> Manual Retry");
                                context.updateState(BLUETOOTH_ERROR);
                                break;
                        }
                    } else {
                        context.logDebug("Bluetooth connection closed without error");
                        context.updateState(BLUETOOTH_DISCONNECTED);
                        context.onWifiDisabled();
                    }
                    break;
            }
        }
    },

    BLUETOOTH_CONNECTED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.BT_CONNECTED;
        }

        @Override
        public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason error) {
            super.onBluetoothConnectionChanged(context, event, error);
            // Only DISCONNECTED is acted on. A CLOSE reason also disables Wi-Fi; any other reason,
            // including null, moves to BLUETOOTH_DISCONNECTED and leaves Wi-Fi as it is. For
            // example, error == null fails the CLOSE comparison and takes the else branch.
            switch (event) {
                case DISCONNECTED:
                    if (error == BluetoothCloseReason.CLOSE) {
                        context.logDebug("Bluetooth connection was closed intentionally");
                        context.updateState(BLUETOOTH_DISCONNECTED);
                        context.onWifiDisabled();
                    } else {
                        context.logDebug("Bluetooth connection closed");
                        context.updateState(BLUETOOTH_DISCONNECTED);
                    }
                    break;
            }
        }
    },

    /**
     * Reports ConnectivityState.ERROR; Bluetooth events here only update the pairing state, so
     * this state is left only through updateState calls made outside these handlers.
     */
    BLUETOOTH_ERROR {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.ERROR;
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent wifiEvent, WifiError wifiError) {
            super.onWifiP2pConnectionStateChanged(context, wifiEvent, wifiError);
            if (WifiAdapterState.WIFI_NOT_INITIALIZED == context.getWifiAdapterState()
                    && WifiEvent.ERROR == wifiEvent
                    && WifiError.ADAPTER_BUSY == wifiError) {
                context.logError("Wi-Fi adapter initialization failed -> Retry Initialization");
                context.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry Initialization");
            context.initializeWifiConnection();
        }
    },

    BLUETOOTH_NOT_PAIRED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.BT_NOT_PAIRED;
        }

        @Override
        public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason error) {
            super.onBluetoothConnectionChanged(context, event, error);
            // Because super ran first, a DISCONNECTED event with a null error has already set
            // BT_PAIRED, so the paired branch below can start a connection. With a non-null error
            // the pairing state stays BT_NOT_PAIRED and the event causes no transition.
            switch(event) {
                case DISABLED:
                    context.updateState(BLUETOOTH_DISABLED);
                    break;
                case DISCONNECTED:
                    // Permissions are checked before pairing, in a fixed order: if both the system
                    // alert window and the location permission are missing,
                    // SYSTEM_ALERT_WINDOW_PERMISSION_NOT_GRANTED is chosen.
                    if (!context.hasSystemAlertWindow2()) {
                        context.logDebug("System alert window permission not granted.");
                        context.updateState(SYSTEM_ALERT_WINDOW_PERMISSION_NOT_GRANTED);
                    } else if (!context.hasLocationPermission2()) {
                        context.logDebug("Location permission not granted.");
                        context.updateState(LOCATION_PERMISSION_NOT_GRANTED);
                    } else if (context.getBluetoothState() == BluetoothPairingState.BT_PAIRED) {
                        // All three WifiAdapterState values are handled, so every paired case gets a new
                        // state.
                        switch (context.getWifiAdapterState()) {
                            case WIFI_ENABLED:
                                context.logDebug("Bluetooth and Wi-Fi are enabled -> Start Connection");
                                context.updateState(BLUETOOTH_CONNECTING);
                                context.onBluetoothConnected();
                                break;
                            case WIFI_DISABLED:
                                context.logDebug("Wi-Fi not enabled -> Wait");
                                context.updateState(WIFI_DISABLED);
                                break;
                            case WIFI_NOT_INITIALIZED:
                                context.logDebug("Wi-Fi not initialized -> Wait");
                                context.updateState(WIFI_NOT_INITIALIZED);
                                // The state is set first, so when Wi-Fi P2P initialization
                                // completes, the onWifiP2pInitialized handler of
                                // WIFI_NOT_INITIALIZED picks the next state.
                                context.initializeWifiConnection();
                                break;
                        }
                    }
            }
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent wifiEvent, WifiError wifiError) {
            // Same adapter-busy retry as in BLUETOOTH_DISCONNECTED: it fires only while the
            // adapter is not initialized and the error is ADAPTER_BUSY.
            super.onWifiP2pConnectionStateChanged(context, wifiEvent, wifiError);
            if (WifiAdapterState.WIFI_NOT_INITIALIZED == context.getWifiAdapterState()
                    && WifiEvent.ERROR == wifiEvent
                    && WifiError.ADAPTER_BUSY == wifiError) {
                context.logError("Wi-Fi adapter initialization failed -> Retry Initialization");
                context.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            // Reinitialization is requested without changing the state, so this state remains
            // current while Wi-Fi restarts.
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry Initialization");
            context.initializeWifiConnection();
        }
    },

    /**
     * Mirrors BLUETOOTH_NOT_PAIRED, except that a NOT_PAIRED event moves to BLUETOOTH_NOT_PAIRED;
     * a DISCONNECTED event runs the same permission, pairing and Wi-Fi checks.
     */
    BLUETOOTH_DISABLED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.BT_DISABLED;
        }

        @Override
        public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason error) {
            super.onBluetoothConnectionChanged(context, event, error);
            switch(event) {
                case NOT_PAIRED:
                    context.updateState(BLUETOOTH_NOT_PAIRED);
                    break;
                case DISCONNECTED:
                    // As in BLUETOOTH_NOT_PAIRED, the pairing state checked below was already set
                    // to BT_PAIRED by super only if the DISCONNECTED event carried a null error.
                    if (!context.hasSystemAlertWindow2()) {
                        context.logDebug("System alert window permission not granted.");
                        context.updateState(SYSTEM_ALERT_WINDOW_PERMISSION_NOT_GRANTED);
                    } else if (!context.hasLocationPermission2()) {
                        context.logDebug("Location permission not granted.");
                        context.updateState(LOCATION_PERMISSION_NOT_GRANTED);
                    } else if (context.getBluetoothState() == BluetoothPairingState.BT_PAIRED) {
                        // All three WifiAdapterState values are handled, so a paired case with
                        // both permissions granted always gets a new state.
                        switch (context.getWifiAdapterState()) {
                        case WIFI_ENABLED:
                            context.logDebug("Bluetooth and Wi-Fi are enabled -> Start Connection");
                            context.updateState(BLUETOOTH_CONNECTING);
                            context.onBluetoothConnected();
                            break;
                        case WIFI_DISABLED:
                            context.logDebug("Wi-Fi not enabled -> Wait");
                            context.updateState(WIFI_DISABLED);
                            break;
                        case WIFI_NOT_INITIALIZED:
                            context.logDebug("Wi-Fi not initialized -> Wait");
                            context.updateState(WIFI_NOT_INITIALIZED);
                            context.initializeWifiConnection();
                            break;
                        }
                    }
            }
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent wifiEvent, WifiError wifiError) {
            // Adapter-busy retry, identical to the other Bluetooth states.
            super.onWifiP2pConnectionStateChanged(context, wifiEvent, wifiError);
            if (WifiAdapterState.WIFI_NOT_INITIALIZED == context.getWifiAdapterState()
                    && WifiEvent.ERROR == wifiEvent
                    && WifiError.ADAPTER_BUSY == wifiError) {
                context.logError("Wi-Fi adapter initialization failed -> Retry Initialization");
                context.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry Initialization");
            context.initializeWifiConnection();
        }
    },

    /**
     * Waits for Wi-Fi P2P initialization while reporting BT_DISCONNECTED to consumers.
     */
    WIFI_NOT_INITIALIZED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.BT_DISCONNECTED;
        }

        @Override
        public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason error) {
            super.onBluetoothConnectionChanged(context, event, error);
            // DISCONNECTED, CONNECTED and any other event fall to default and keep this state;
            // only loss of Bluetooth or of pairing leaves it.
            switch (event) {
                case DISABLED:
                    context.updateState(BLUETOOTH_DISABLED);
                    break;
                case NOT_PAIRED:
                    context.updateState(BLUETOOTH_NOT_PAIRED);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onWifiP2pInitialized(ConnectivityContext context) {
            // Super turns WIFI_NOT_INITIALIZED into WIFI_ENABLED first, so after a normal
            // initialization the first branch starts the connection. The WIFI_DISABLED branch is
            // taken only if the adapter was already marked disabled, which super leaves unchanged.
            super.onWifiP2pInitialized(context);
            if (context.getWifiAdapterState() == WifiAdapterState.WIFI_ENABLED) {
                context.logDebug("Bluetooth and Wi-Fi enabled -> Start Connection");
                context.updateState(BLUETOOTH_CONNECTING);
                context.onBluetoothConnected();
            } else if (context.getWifiAdapterState() == WifiAdapterState.WIFI_DISABLED) {
                context.updateState(WIFI_DISABLED);
            }
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent wifiEvent, WifiError wifiError) {
            // The retry check sees the adapter state before the event, because the base method
            // ignores ERROR events.
            super.onWifiP2pConnectionStateChanged(context, wifiEvent, wifiError);
            if (WifiAdapterState.WIFI_NOT_INITIALIZED == context.getWifiAdapterState()
                    && WifiEvent.ERROR == wifiEvent
                    && WifiError.ADAPTER_BUSY == wifiError) {
                context.logError("Wi-Fi adapter initialization failed -> Retry Initialization");
                context.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            // The state is already WIFI_NOT_INITIALIZED, so only the reinitialization is
            // requested.
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry Initialization");
            context.initializeWifiConnection();
        }
    },

    /**
     * Waits for the Wi-Fi adapter to be enabled again; Bluetooth DISABLED and NOT_PAIRED events
     * take priority and leave this state.
     */
    WIFI_DISABLED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.WLAN_DISABLED;
        }

        @Override
        public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason error) {
            super.onBluetoothConnectionChanged(context, event, error);
            switch (event) {
                case DISABLED:
                    context.updateState(BLUETOOTH_DISABLED);
                    break;
                case NOT_PAIRED:
                    context.updateState(BLUETOOTH_NOT_PAIRED);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent wifiEvent, WifiError wifiError) {
            // The base call turns WIFI_DISABLED into WIFI_ENABLED on a DISCONNECTED event. So a
            // DISCONNECTED event arriving while the adapter is disabled both re-enables it and
            // passes the check below, starting a connection in the same call.
            super.onWifiP2pConnectionStateChanged(context, wifiEvent, wifiError);
            if (WifiEvent.DISCONNECTED == wifiEvent && context.getWifiAdapterState() == WifiAdapterState.WIFI_ENABLED) {
                context.logDebug("Bluetooth and Wi-Fi enabled -> Start Connection");
                context.updateState(BLUETOOTH_CONNECTING);
                context.onBluetoothConnected();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry Initialization");
            // Unlike the other states, this one moves to WIFI_NOT_INITIALIZED before
            // reinitializing, so the completed initialization is routed through that state's
            // onWifiP2pInitialized.
            context.updateState(WIFI_NOT_INITIALIZED);
            context.initializeWifiConnection();
        }
    },

    /**
     * Reached from the Bluetooth states when the system alert window permission is missing;
     * Bluetooth events here only update the pairing state, and only the Wi-Fi adapter retry logic
     * is active.
     */
    SYSTEM_ALERT_WINDOW_PERMISSION_NOT_GRANTED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.SYSTEM_WINDOW_PERMISSION_MISSING;
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext connectivityContext, WifiEvent event, WifiError error) {
            super.onWifiP2pConnectionStateChanged(connectivityContext, event, error);
            if (WifiAdapterState.WIFI_NOT_INITIALIZED == connectivityContext.getWifiAdapterState()
                    && WifiEvent.ERROR == event
                    && WifiError.ADAPTER_BUSY == error) {
                connectivityContext.logError("Wi-Fi adapter initialization failed -> Retry initialization");
                connectivityContext.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext connectivityContext) {
            super.onWifiAdapterClosed(connectivityContext);
            connectivityContext.logError("Wi-Fi adapter closed -> Retry Initialization");
            connectivityContext.initializeWifiConnection();
        }
    },

    /**
     * Reports LOCATION_ACCESS_DISABLED and, like the permission states, reacts only to Wi-Fi
     * adapter failures.
     */
    LOCATION_ACCESS_NOT_ENABLED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.LOCATION_ACCESS_DISABLED;
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext connectivityContext, WifiEvent event, WifiError error) {
            super.onWifiP2pConnectionStateChanged(connectivityContext, event, error);
            if (WifiAdapterState.WIFI_NOT_INITIALIZED == connectivityContext.getWifiAdapterState()
                    && WifiEvent.ERROR == event
                    && WifiError.ADAPTER_BUSY == error) {
                connectivityContext.logError("Wi-Fi adapter initialization failed -> Retry initialization");
                connectivityContext.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext connectivityContext) {
            super.onWifiAdapterClosed(connectivityContext);
            connectivityContext.logError("Wi-Fi adapter closed -> Retry Initialization");
            connectivityContext.initializeWifiConnection();
        }
    },

    /**
     * Reached from the Bluetooth states when the location permission is missing; its handlers
     * match those of the other permission state.
     */
    LOCATION_PERMISSION_NOT_GRANTED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.LOCATION_PERMISSION_MISSING;
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent wifiEvent, WifiError wifiError) {
            super.onWifiP2pConnectionStateChanged(context, wifiEvent, wifiError);
            if (WifiAdapterState.WIFI_NOT_INITIALIZED == context.getWifiAdapterState()
                    && WifiEvent.ERROR == wifiEvent
                    && WifiError.ADAPTER_BUSY == wifiError) {
                context.logError("Wi-Fi adapter initialization failed -> Retry initialization");
                context.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry Initialization");
            context.initializeWifiConnection();
        }
    };

    /**
     * Tracks the bluetooth pairing state on the context for every state.
     */
    @Override
    public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason error) {
        // DISABLED and NOT_PAIRED are copied straight into the pairing state, while CONNECTED and
        // any other event leave it unchanged.
        switch (event) {
            case DISABLED:
                context.setBluetoothState(BluetoothPairingState.BT_DISABLED);
                break;
            case NOT_PAIRED:
                context.setBluetoothState(BluetoothPairingState.BT_NOT_PAIRED);
                break;
            case DISCONNECTED:
                // A clean disconnect (null error) counts as proof of pairing only when coming from
                // BT_DISABLED or BT_NOT_PAIRED. For example, BT_NOT_PAIRED plus DISCONNECTED with
                // a null error gives BT_PAIRED, while a TIMEOUT reason leaves BT_NOT_PAIRED.
                if (error == null && (context.getBluetoothState() == BluetoothPairingState.BT_DISABLED
                        || context.getBluetoothState() == BluetoothPairingState.BT_NOT_PAIRED)) {
                    context.setBluetoothState(BluetoothPairingState.BT_PAIRED);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onWifiP2pInitialized(ConnectivityContext context) {
        // Only the step from not initialized to enabled is made; an adapter already marked
        // WIFI_DISABLED stays disabled after initialization.
        if (context.getWifiAdapterState() == WifiAdapterState.WIFI_NOT_INITIALIZED) {
            context.setWifiAdapterState(WifiAdapterState.WIFI_ENABLED);
        }
    }

    /**
     * Tracks the Wi-Fi adapter state on the context for every state.
     */
    @Override
    public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent wifiEvent, WifiError wifiError) {
        // DISABLED always marks the adapter disabled. DISCONNECTED re-enables it only from
        // WIFI_DISABLED, so a DISCONNECTED event while it is WIFI_NOT_INITIALIZED changes nothing.
        // ERROR and other events leave the state as it is.
        switch (wifiEvent) {
            case DISABLED:
                context.setWifiAdapterState(WifiAdapterState.WIFI_DISABLED);
                break;
            case DISCONNECTED:
                if (context.getWifiAdapterState() == WifiAdapterState.WIFI_DISABLED) {
                    context.setWifiAdapterState(WifiAdapterState.WIFI_ENABLED);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onWifiAdapterClosed(ConnectivityContext context) {
        // The reset is unconditional, so every state's override sees WIFI_NOT_INITIALIZED after
        // calling super.
        context.setWifiAdapterState(WifiAdapterState.WIFI_NOT_INITIALIZED);
    }

    /**
     * No state reacts to credentials, IVI WLAN states or IVI errors.
     */
    @Override
    public void onCredentialsReceived(ConnectivityContext context) {}

    @Override
    public void onIviWlanStateChanged(ConnectivityContext context, IviState state) {}

    @Override
    public void onIviErrorNotification(ConnectivityContext context, IviErrorCode error) {}
}
