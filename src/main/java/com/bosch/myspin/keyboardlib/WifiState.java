/*
 * Each constant is one phase of the Wi-Fi connection: it maps to a public ConnectivityState and
 * reacts to events by moving the context with updateState and calling its actions. The normal path
 * runs WIFI_NOT_INITIALIZED, then WIFI_IVI_NOT_READY after the P2P adapter initializes, then
 * WIFI_REQUESTED once the IVI is READY, then WIFI_CONNECTING when credentials arrive, and finally
 * WIFI_CONNECTED. Failures fall back to WIFI_IVI_NOT_READY, or to WIFI_DISABLED or
 * WIFI_NOT_INITIALIZED when the adapter changes. Fatal IVI errors and Bluetooth drops go to
 * WIFI_DISCONNECTED from any phase.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.wlan.ConnectivityState;

/**
 * One handler per Wi-Fi phase. The shared methods at the bottom track the adapter state
 * (WifiAdapterState). Each constant's override calls them through super first, so any
 * getWifiAdapterState() read in the override already reflects the event being handled. IVI errors
 * and Bluetooth drops are handled only by the shared methods, the same way in every phase.
 */
public enum WifiState implements ConnectivityStateHandler {

    /**
     * Entered within this enum only from the shared fatal handlers. An adapter closing here
     * triggers re-initialization but no state change.
     */
    WIFI_DISCONNECTED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.WLAN_DISCONNECTED;
        }

        @Override
        public void onWifiAdapterClosed(final ConnectivityContext connection) {
            super.onWifiAdapterClosed(connection);
            connection.logError("Wi-Fi adapter closed -> Retry Initialization");
            connection.initializeWifiConnection();
        }

        @Override
        public void onWifiP2pConnectionStateChanged(final ConnectivityContext connection, final WifiEvent event,
                final WifiError error) {
            super.onWifiP2pConnectionStateChanged(connection, event, error);
            // The shared handler leaves the adapter state alone for ERROR events, so
            // NOT_INITIALIZED here still means the earlier initialization attempt failed because
            // the adapter was busy; it is simply retried.
            if (connection.getWifiAdapterState() == WifiAdapterState.WIFI_NOT_INITIALIZED) {
                if (event == WifiEvent.ERROR && error == WifiError.ADAPTER_BUSY) {
                    connection.logError("Wi-Fi adapter initialization failed -> Retry Initialization");
                    connection.initializeWifiConnection();
                }
            }
        }
    },

    /**
     * Reacts exactly like WIFI_DISCONNECTED but is reported to outside listeners as ERROR.
     */
    WIFI_ERROR {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.ERROR;
        }

        @Override
        public void onWifiAdapterClosed(final ConnectivityContext connection) {
            super.onWifiAdapterClosed(connection);
            connection.logError("Wi-Fi adapter closed -> Retry Initialization");
            connection.initializeWifiConnection();
        }

        @Override
        public void onWifiP2pConnectionStateChanged(final ConnectivityContext connection, final WifiEvent event,
                final WifiError error) {
            super.onWifiP2pConnectionStateChanged(connection, event, error);
            if (connection.getWifiAdapterState() == WifiAdapterState.WIFI_NOT_INITIALIZED) {
                if (event == WifiEvent.ERROR && error == WifiError.ADAPTER_BUSY) {
                    connection.logError("Wi-Fi adapter initialization failed -> Retry Initialization");
                    connection.initializeWifiConnection();
                }
            }
        }
    },

    /**
     * Waits for the IVI to be READY, then decides the next phase from the adapter state. For
     * example, READY while the adapter is WIFI_DISABLED moves to WIFI_DISABLED without requesting
     * anything. The later DISCONNECTED event that marks the adapter enabled again brings the state
     * back here.
     */
    WIFI_IVI_NOT_READY {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.WLAN_CONNECTING;
        }

        @Override
        public void onIviWlanStateChanged(final ConnectivityContext connection, final IviState state) {
            super.onIviWlanStateChanged(connection, state);
            switch (state) {
            case READY:
                switch (connection.getWifiAdapterState()) {
                case WIFI_ENABLED:
                    connection.logDebug("IVI is READY -> Request Connection");
                    // The state is set before the request is sent, so a response is handled by
                    // WIFI_REQUESTED and not by this constant.
                    connection.updateState(WIFI_REQUESTED);
                    connection.requestWifiConnection();
                    break;
                case WIFI_DISABLED:
                    connection.logDebug("IVI is READY -> Wait for Wi-Fi enabled");
                    connection.updateState(WIFI_DISABLED);
                    break;
                case WIFI_NOT_INITIALIZED:
                    connection.logDebug("IVI is READY -> Wait for Wi-Fi enabled");
                    connection.updateState(WIFI_NOT_INITIALIZED);
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onWifiP2pConnectionStateChanged(final ConnectivityContext connection, final WifiEvent event,
                final WifiError error) {
            super.onWifiP2pConnectionStateChanged(connection, event, error);
            if (event == WifiEvent.DISABLED) {
                connection.logDebug("Wi-Fi disabled -> Wait for enable");
                connection.updateState(WIFI_DISABLED);
            }
        }

        // Unlike the earlier phases, an adapter closing mid-flow abandons the progress: the state
        // goes to WIFI_NOT_INITIALIZED and the connection restarts from adapter initialization.
        @Override
        public void onWifiAdapterClosed(final ConnectivityContext connection) {
            super.onWifiAdapterClosed(connection);
            connection.logError("Wi-Fi adapter closed -> Retry initialization");
            connection.updateState(WIFI_NOT_INITIALIZED);
            connection.initializeWifiConnection();
        }
    },

    /**
     * Waiting for the IVI to return credentials after requestWifiConnection.
     */
    WIFI_REQUESTED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.WLAN_CONNECTING;
        }

        @Override
        public void onCredentialsReceived(final ConnectivityContext connection) {
            // The shared handler does not touch the adapter state, so the switch sees the adapter
            // as it was before the credentials arrived.
            super.onCredentialsReceived(connection);
            switch (connection.getWifiAdapterState()) {
            case WIFI_ENABLED:
                connection.logDebug("Wi-Fi credentials received -> Connect to Wi-Fi");
                connection.updateState(WIFI_CONNECTING);
                connection.startWifiConnection();
                break;
            case WIFI_DISABLED:
                connection.logDebug("Wi-Fi credentials received -> Wait for Wi-Fi enabled");
                connection.updateState(WIFI_DISABLED);
                break;
            case WIFI_NOT_INITIALIZED:
                connection.logDebug("Wi-Fi credentials received -> Wait for Wi-Fi enabled");
                connection.updateState(WIFI_NOT_INITIALIZED);
                break;
            default:
                break;
            }
        }

        @Override
        public void onIviWlanStateChanged(final ConnectivityContext connection, final IviState state) {
            super.onIviWlanStateChanged(connection, state);
            // Only DISABLED matters here; any other IVI state keeps waiting for the credentials.
            if (state == IviState.DISABLED) {
                connection.logDebug("IVI turned DISABLED -> Wait for READY");
                connection.updateState(WIFI_IVI_NOT_READY);
            }
        }

        @Override
        public void onWifiP2pConnectionStateChanged(final ConnectivityContext connection, final WifiEvent event,
                final WifiError error) {
            super.onWifiP2pConnectionStateChanged(connection, event, error);
            if (event == WifiEvent.DISABLED) {
                connection.logDebug("Wi-Fi disabled -> Wait for enable and retry");
                connection.updateState(WIFI_DISABLED);
            }
        }

        @Override
        public void onWifiAdapterClosed(final ConnectivityContext connection) {
            super.onWifiAdapterClosed(connection);
            connection.logError("Wi-Fi adapter closed -> Retry initialization");
            connection.updateState(WIFI_NOT_INITIALIZED);
            connection.initializeWifiConnection();
        }
    },

    /**
     * The phone is joining the IVI's network; the event decides success, a wait, or a fallback.
     */
    WIFI_CONNECTING {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.WLAN_CONNECTING;
        }

        @Override
        public void onIviWlanStateChanged(final ConnectivityContext connection, final IviState state) {
            super.onIviWlanStateChanged(connection, state);
            if (state == IviState.DISABLED) {
                connection.logDebug("IVI turned DISABLED -> Wait for READY");
                connection.updateState(WIFI_IVI_NOT_READY);
            }
        }

        @Override
        public void onWifiP2pConnectionStateChanged(final ConnectivityContext connection, final WifiEvent event,
                final WifiError error) {
            super.onWifiP2pConnectionStateChanged(connection, event, error);
            switch (event) {
            case CONNECTED:
                connection.logDebug("Wi-Fi connection established");
                connection.updateState(WIFI_CONNECTED);
                connection.onWifiConnected();
                break;
            case DISABLED:
                connection.logError("Wi-Fi disabled -> Wait for enable and retry");
                connection.updateState(WIFI_DISABLED);
                break;
            // A timeout is first reported to the IVI as TIMEOUT; then onWifiRequestTimeout runs
            // with the state already back at WIFI_IVI_NOT_READY.
            case TIMEOUT:
                connection.logError("Wi-Fi connection reached timeout -> Retry connection");
                connection.updateState(WIFI_IVI_NOT_READY);
                connection.onIviRequest(ConnectionError.TIMEOUT);
                connection.onWifiRequestTimeout();
                break;
            case ERROR:
                // A null error is ignored and the state stays as it is. Known errors map to a
                // ConnectionError for the IVI; for example, WRONG_PEER sends WRONG_WLAN. Unmapped
                // errors send nothing, but still fall back to WIFI_IVI_NOT_READY and call
                // onWifiRequestTimeout.
                if (error != null) {
                    switch (error) {
                    case CONNECT_ERROR:
                        connection.logError("Wi-Fi credentials were wrong -> Retry connection");
                        connection.onIviRequest(ConnectionError.UNAUTHORISED);
                        break;
                    case WRONG_PEER:
                        connection.logError("Wi-Fi connected to wrong peer -> Retry connection");
                        connection.onIviRequest(ConnectionError.WRONG_WLAN);
                        break;
                    case DISCOVERY_NOT_STARTED:
                    case DISCOVERY_NOT_STOPPED:
                    case ADAPTER_BUSY:
                        connection.logError("Wi-Fi connection failed due to an error -> Retry connection");
                        connection.onIviRequest(ConnectionError.INTERNAL);
                        break;
                    default:
                        break;
                    }
                    connection.updateState(WIFI_IVI_NOT_READY);
                    connection.onWifiRequestTimeout();
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onWifiAdapterClosed(final ConnectivityContext connection) {
            super.onWifiAdapterClosed(connection);
            connection.logError("Wi-Fi adapter closed -> Retry initialization");
            connection.updateState(WIFI_NOT_INITIALIZED);
            connection.initializeWifiConnection();
        }
    },

    /**
     * Established connection. Losing it goes back to waiting for the IVI rather than to adapter
     * initialization, unless the adapter itself was disabled or closed.
     */
    WIFI_CONNECTED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.CONNECTED;
        }

        @Override
        public void onWifiP2pConnectionStateChanged(final ConnectivityContext connection, final WifiEvent event,
                final WifiError error) {
            super.onWifiP2pConnectionStateChanged(connection, event, error);
            switch (event) {
            case DISABLED:
                connection.logError("Wi-Fi disabled -> Retry connection");
                connection.updateState(WIFI_DISABLED);
                break;
            // The adapter is still enabled, so the shared DISCONNECTED handler leaves it alone.
            // The drop is reported to the IVI as INTERNAL before the fallback.
            case DISCONNECTED:
                connection.logError("Wi-Fi disconnected -> Retry connection");
                connection.updateState(WIFI_IVI_NOT_READY);
                connection.onIviRequest(ConnectionError.INTERNAL);
                connection.onWifiRequestTimeout();
                break;
            case ERROR:
                // Only ADAPTER_BUSY is reported to the IVI; every other non-null error falls back
                // silently, and a null error is ignored.
                if (error != null) {
                    switch (error) {
                    case ADAPTER_BUSY:
                        connection.logError("Wi-Fi failed due to an error -> Retry connection");
                        connection.onIviRequest(ConnectionError.INTERNAL);
                        break;
                    default:
                        break;
                    }
                    connection.updateState(WIFI_IVI_NOT_READY);
                    connection.onWifiRequestTimeout();
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onWifiAdapterClosed(final ConnectivityContext connection) {
            super.onWifiAdapterClosed(connection);
            connection.logError("Wi-Fi adapter closed -> Retry initialization");
            connection.updateState(WIFI_NOT_INITIALIZED);
            connection.initializeWifiConnection();
        }
    },

    WIFI_NOT_INITIALIZED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.WLAN_CONNECTING;
        }

        // The shared handler has already promoted NOT_INITIALIZED to WIFI_ENABLED, so the normal
        // case takes the first branch. If a DISABLED event arrived before initialization
        // completed, the adapter stays WIFI_DISABLED and the second branch waits for it.
        @Override
        public void onWifiP2pInitialized(final ConnectivityContext connection) {
            super.onWifiP2pInitialized(connection);
            if (connection.getWifiAdapterState() == WifiAdapterState.WIFI_ENABLED) {
                connection.logDebug("Wi-Fi enabled -> Wait for IVI to be READY");
                connection.updateState(WIFI_IVI_NOT_READY);
                connection.onWifiRequestTimeout();
            } else if (connection.getWifiAdapterState() == WifiAdapterState.WIFI_DISABLED) {
                connection.logDebug("Wi-Fi disabled -> Wait Wi-Fi enabled again");
                connection.updateState(WIFI_DISABLED);
            }
        }

        @Override
        public void onWifiP2pConnectionStateChanged(final ConnectivityContext connection, final WifiEvent event,
                final WifiError error) {
            super.onWifiP2pConnectionStateChanged(connection, event, error);
            if (connection.getWifiAdapterState() == WifiAdapterState.WIFI_NOT_INITIALIZED) {
                if (event == WifiEvent.ERROR && error == WifiError.ADAPTER_BUSY) {
                    connection.logError("Wi-Fi adapter initialization failed -> Retry");
                    connection.initializeWifiConnection();
                }
            }
        }

        // The state is already WIFI_NOT_INITIALIZED, so only initialization is repeated.
        @Override
        public void onWifiAdapterClosed(final ConnectivityContext connection) {
            super.onWifiAdapterClosed(connection);
            connection.logError("Wi-Fi adapter closed -> Retry initialization");
            connection.initializeWifiConnection();
        }
    },

    /**
     * Adapter is off; a DISCONNECTED event is how this enum learns it is back on.
     */
    WIFI_DISABLED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.WLAN_DISABLED;
        }

        @Override
        public void onWifiAdapterClosed(final ConnectivityContext connection) {
            super.onWifiAdapterClosed(connection);
            connection.logError("Wi-Fi adapter closed -> Retry initialization");
            connection.initializeWifiConnection();
        }

        @Override
        public void onWifiP2pConnectionStateChanged(final ConnectivityContext connection, final WifiEvent event,
                final WifiError error) {
            super.onWifiP2pConnectionStateChanged(connection, event, error);
            // The shared handler has already turned DISABLED into WIFI_ENABLED on DISCONNECTED. If
            // the adapter was NOT_INITIALIZED instead, it stays so and no transition happens here.
            if (event == WifiEvent.DISCONNECTED) {
                if (connection.getWifiAdapterState() == WifiAdapterState.WIFI_ENABLED) {
                    connection.logDebug("Wi-Fi enabled -> Start Connection");
                    connection.updateState(WIFI_IVI_NOT_READY);
                    connection.onWifiRequestTimeout();
                }
            }
        }
    };

    /**
     * Every phase except WIFI_REQUESTED keeps this no-op, so credentials arriving in other phases
     * are ignored.
     */
    @Override
    public void onCredentialsReceived(final ConnectivityContext connection) {
        // Do nothing
    }

    /**
     * No constant overrides this, so IVI errors are handled the same way in every phase. Only
     * INTERNAL and UNKNOWN are fatal; they reset to WIFI_DISCONNECTED and hand over to the
     * context's Bluetooth error handling. All other codes are ignored.
     */
    @Override
    public void onIviErrorNotification(final ConnectivityContext connection, final IviErrorCode error) {
        switch (error) {
        case INTERNAL:
        case UNKNOWN:
            connection.logError("Fatal: Received error from IVI -> Retry whole connection");
            connection.updateState(WIFI_DISCONNECTED);
            connection.onBluetoothConnectionClosedErroneously();
            break;
        default:
            break;
        }
    }

    @Override
    public void onBluetoothConnectionChanged(final ConnectivityContext connection, final BluetoothEvent event,
            final BluetoothCloseReason reason) {
        // A null reason or a CLOSE reason is treated as an intended disconnect and ignored; any
        // other reason restarts the whole connection.
        if (event == BluetoothEvent.DISCONNECTED) {
            if (reason != null && reason != BluetoothCloseReason.CLOSE) {
                connection.logError("Fatal: Base Bluetooth connection dropped -> Retry whole connection");
                connection.updateState(WIFI_DISCONNECTED);
                connection.onBluetoothConnectionClosedErroneously();
            }
        }
    }

    /**
     * Only WIFI_IVI_NOT_READY, WIFI_REQUESTED and WIFI_CONNECTING react to IVI state changes.
     */
    @Override
    public void onIviWlanStateChanged(final ConnectivityContext connection, final IviState state) {
        // Do nothing
    }

    @Override
    public void onWifiP2pInitialized(final ConnectivityContext connection) {
        // Promotes only from WIFI_NOT_INITIALIZED, so an adapter marked DISABLED before
        // initialization completes stays disabled.
        if (connection.getWifiAdapterState() == WifiAdapterState.WIFI_NOT_INITIALIZED) {
            connection.setWifiAdapterState(WifiAdapterState.WIFI_ENABLED);
        }
    }

    @Override
    public void onWifiP2pConnectionStateChanged(final ConnectivityContext connection, final WifiEvent event,
            final WifiError error) {
        // DISABLED marks the adapter disabled from any adapter state. DISCONNECTED counts as
        // re-enabled only when the adapter was disabled, so a plain disconnect from an enabled
        // adapter leaves it WIFI_ENABLED.
        switch (event) {
        case DISABLED:
            connection.setWifiAdapterState(WifiAdapterState.WIFI_DISABLED);
            break;
        case DISCONNECTED:
            if (connection.getWifiAdapterState() == WifiAdapterState.WIFI_DISABLED) {
                connection.setWifiAdapterState(WifiAdapterState.WIFI_ENABLED);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onWifiAdapterClosed(final ConnectivityContext connection) {
        // Every constant's override follows this with a new initializeWifiConnection call.
        connection.setWifiAdapterState(WifiAdapterState.WIFI_NOT_INITIALIZED);
    }

}
