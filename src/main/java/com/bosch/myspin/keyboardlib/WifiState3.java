/*
 * Implements the Wi-Fi P2P connection flow as an enum of ConnectivityStateHandler constants, one
 * per step, which the context switches between with updateState. The shared methods at the end
 * keep the context's adapter state in step with initialization, enable, disable and close events.
 * Most constants call super first and then choose a transition from the updated adapter state.
 * Each transition sets the new state before calling the context hook that acts on it, so a hook
 * that fails and resets to WIFI_DISCONNECTED is not overwritten afterwards. The callers shown
 * dispatch here while holding the context's lock.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.wlan.ConnectivityState;

/**
 * States of the Wi-Fi P2P connection flow.
 */
public enum WifiState3 implements ConnectivityStateHandler{

    /**
     * No Wi-Fi connection is requested or up.
     */
    WIFI_DISCONNECTED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.WLAN_DISCONNECTED;
        }

        @Override
        public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason reason) {
            // Only a disconnect with a reason counts as a drop; a null reason is ignored. The drop
            // reaches handleConnectionError.
            if(event == BluetoothEvent.DISCONNECTED && reason != null){
                context.logError("Bluetooth connection was dropped before Wi-Fi could be requested -> Retry whole connection");
                context.onBluetoothConnectionClosedErroneously();
            }
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent event, WifiError reason) {
            // An ERROR event leaves the adapter state unchanged in super, so the busy check sees
            // the state from before. A busy error re-initializes each time it arrives, with no
            // limit kept here.
            super.onWifiP2pConnectionStateChanged(context, event, reason);
            //Try again, if Wi-Fi adapter not correctly initialized
            if(context.getWifiAdapterState() == WifiAdapterState.WIFI_NOT_INITIALIZED && event == WifiEvent.ERROR && reason == WifiError.ADAPTER_BUSY){
                context.logError("Wi-Fi adapter initialization failed -> Retry initialization");
                context.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            // The state stays WIFI_DISCONNECTED. This constant doesn't override
            // onWifiP2pInitialized, so the later answer only marks the adapter enabled and no
            // connection is requested from here.
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry initialization");
            context.initializeWifiConnection();
        }
    },

    /**
     * An error occurred in the Wi-Fi connection setup, a manual retry is needed.
     */
    WIFI_ERROR {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.ERROR;
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent event, WifiError reason) {
            super.onWifiP2pConnectionStateChanged(context, event, reason);
            //Try again, if Wi-Fi adapter not correctly initialized
            if(context.getWifiAdapterState() == WifiAdapterState.WIFI_NOT_INITIALIZED && event == WifiEvent.ERROR && reason == WifiError.ADAPTER_BUSY){
                context.logError("Wi-Fi adapter initialization failed -> Retry initialization");
                context.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry initialization");
            // The adapter is re-initialized, but the state stays WIFI_ERROR until
            // retryConnection.
            context.initializeWifiConnection();
        }
    },

    /**
     * Wi-Fi connection was requested, waiting for the credentials.
     */
    WIFI_REQUESTED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.WLAN_CONNECTING;
        }

        @Override
        public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason reason) {
            // A drop while waiting for credentials restarts through handleConnectionError, which
            // also cancels the pending request timeout.
            if(event == BluetoothEvent.DISCONNECTED && reason != null) {
                context.logError("Bluetooth connection was dropped before Wi-Fi could be requested -> Retry whole connection");
                context.onBluetoothConnectionClosedErroneously();
            }
        }

        @Override
        public void onCredentialsReceived(ConnectivityContext context) {
            // An adapter in WIFI_ENABLED connects now, and one in WIFI_DISABLED parks the flow in
            // WIFI_DISABLED until a DISCONNECTED event. Any other adapter state leaves the state
            // at WIFI_REQUESTED.
            switch (context.getWifiAdapterState()){
                case WIFI_ENABLED:
                    context.logDebug("Wi-Fi credentials received -> Connect to Wi-Fi");
                    // A WifiException in startWifiConnection resets the state to
                    // WIFI_DISCONNECTED, which this update must not come after.
                    context.updateState(WIFI_CONNECTING);
                    context.startWifiConnection();
                    break;
                case WIFI_DISABLED:
                    context.logDebug("Wi-Fi credentials received -> Wait for Wi-Fi enabled");
                    context.updateState(WIFI_DISABLED);
                    //Nothing to do, just wait until Wi-Fi is enabled
                    break;
                default:
                    break;
            }
        }

        // super keeps the adapter state in step with DISCONNECTED and DISABLED events.
        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent event, WifiError reason) {
            super.onWifiP2pConnectionStateChanged(context, event, reason);
            //Try again, if Wi-Fi adapter not correctly initialized
            if(context.getWifiAdapterState() == WifiAdapterState.WIFI_NOT_INITIALIZED && event == WifiEvent.ERROR && reason == WifiError.ADAPTER_BUSY){
                context.logError("Wi-Fi adapter initialization failed -> Retry initialization");
                context.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            // The state goes to WIFI_DISCONNECTED before handleConnectionError requests the
            // controller retry. The adapter is then initialized again.
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry whole connection as we have to request credentials again");
            context.updateState(WIFI_DISCONNECTED);
            context.onWifiConnectionClosedErroneously();
            context.initializeWifiConnection();
        }
    },

    /**
     * Credentials were received and the Wi-Fi connection is being established.
     */
    WIFI_CONNECTING {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.WLAN_CONNECTING;
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent event, WifiError reason) {
            // There is no super call, so a DISABLED event doesn't change the adapter state here. A
            // failure drops to WIFI_DISCONNECTED without re-initializing, as the adapter was not
            // closed; other events such as DISCONNECTED are ignored.
            switch (event){
                case CONNECTED:
                    context.logDebug("Wi-Fi connected");
                    context.updateState(WIFI_CONNECTED);
                    context.onWifiConnected();
                    break;
                case DISABLED:
                case TIMEOUT:
                case ERROR:
                    context.logError("Wi-Fi connection failed -> Retry whole connection as we have to request credentials again");
                    context.updateState(WIFI_DISCONNECTED);
                    context.onWifiConnectionClosedErroneously();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry whole connection as we have to request credentials again");
            context.updateState(WIFI_DISCONNECTED);
            context.onWifiConnectionClosedErroneously();
            context.initializeWifiConnection();
        }
    },

    /**
     * Wi-Fi connection is up.
     */
    WIFI_CONNECTED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.CONNECTED;
        }

        // Once Wi-Fi is up, Bluetooth changes, drops included, no longer affect the flow.
        @Override
        public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason reason) {
            //Nothing to do
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent event, WifiError reason) {
            // DISCONNECTED here is a lost link. In WIFI_DISABLED the same event is read as the
            // adapter coming back.
            switch (event){
                case ERROR:
                case DISABLED:
                case DISCONNECTED:
                    context.logError("Wi-Fi disconnected -> Retry whole connection as we have to request credentials again");
                    context.updateState(WIFI_DISCONNECTED);
                    context.onWifiConnectionClosedErroneously();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry whole connection as we have to request credentials again");
            context.updateState(WIFI_DISCONNECTED);
            context.onWifiConnectionClosedErroneously();
            context.initializeWifiConnection();
        }
    },


    /**
     * Wi-Fi adapter is not initialized yet.
     */
    WIFI_NOT_INITIALIZED {
        @Override
        public ConnectivityState getConnectivityState() {
            // Maps to the same value as WIFI_REQUESTED and WIFI_CONNECTING. For example,
            // updateState does not forward a move from here to WIFI_REQUESTED to the controller
            // unless logging is on.
            return ConnectivityState.WLAN_CONNECTING;
        }

        @Override
        public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason reason) {
            if(event == BluetoothEvent.DISCONNECTED && reason != null) {
                context.logError("Bluetooth connection was dropped before Wi-Fi could be requested -> Retry whole connection");
                context.onBluetoothConnectionClosedErroneously();
            }
        }

        @Override
        public void onWifiP2pInitialized(ConnectivityContext context) {
            // When the adapter is WIFI_NOT_INITIALIZED, super marks it WIFI_ENABLED and the flow
            // requests a connection to the address stored just before dispatch. If a DISABLED
            // event already set WIFI_DISABLED, super leaves it and the flow waits.
            super.onWifiP2pInitialized(context);
            if(context.getWifiAdapterState() == WifiAdapterState.WIFI_ENABLED) {
                context.logDebug("Wi-Fi enabled -> Request Wi-Fi connection");
                // Set before the request, because RequestTimeoutTask and the response handlers
                // check for WIFI_REQUESTED.
                context.updateState(WIFI_REQUESTED);
                context.requestWifiConnection();
            } else if(context.getWifiAdapterState() == WifiAdapterState.WIFI_DISABLED){
                context.logDebug("Wi-Fi disabled -> Wait Wi-Fi enabled again");
                context.updateState(WIFI_DISABLED);
                //Nothing to do, just wait until Wi-Fi is enabled
            }
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent event, WifiError reason) {
            super.onWifiP2pConnectionStateChanged(context, event, reason);
            //Try again, if Wi-Fi adapter not correctly initialized
            if(context.getWifiAdapterState() == WifiAdapterState.WIFI_NOT_INITIALIZED && event == WifiEvent.ERROR && reason == WifiError.ADAPTER_BUSY){
                context.logError("Wi-Fi adapter initialization failed -> Retry initialization");
                context.initializeWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry initialization");
            context.initializeWifiConnection();
        }
    },

    /**
     * Wi-Fi adapter is disabled. Waiting until it is enabled.
     */
    WIFI_DISABLED {
        @Override
        public ConnectivityState getConnectivityState() {
            return ConnectivityState.WLAN_DISABLED;
        }

        @Override
        public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent event, WifiError reason) {
            // super updates the adapter state first. It proceeds only when the adapter state then
            // reads WIFI_ENABLED.
            super.onWifiP2pConnectionStateChanged(context, event, reason);
            // When entered from WIFI_NOT_INITIALIZED, the context may hold no credentials;
            // startWifiConnection then sends nothing.
            if(event == WifiEvent.DISCONNECTED && context.getWifiAdapterState() == WifiAdapterState.WIFI_ENABLED) {
                context.logDebug("Wi-Fi enabled -> Start Wi-Fi connection with credentials");
                context.updateState(WIFI_CONNECTING);
                context.startWifiConnection();
            }
        }

        @Override
        public void onWifiAdapterClosed(ConnectivityContext context) {
            // Unlike WIFI_DISCONNECTED, WIFI_ERROR and WIFI_NOT_INITIALIZED, which only
            // re-initialize, this resets the state and triggers the controller retry first.
            super.onWifiAdapterClosed(context);
            context.logError("Wi-Fi adapter closed -> Retry initialization");
            context.updateState(WIFI_DISCONNECTED);
            context.onWifiConnectionClosedErroneously();
            context.initializeWifiConnection();
        }
    };

    /**
     * Used as is by WIFI_ERROR, WIFI_CONNECTING and WIFI_DISABLED, so a Bluetooth drop in those
     * states changes nothing.
     */
    @Override
    public void onBluetoothConnectionChanged(ConnectivityContext context, BluetoothEvent event, BluetoothCloseReason reason){
        //Handled differently depending on the Wi-Fi state
    }

    @Override
    public void onIviWlanStateChanged(ConnectivityContext context, IviState notice){
        //Nothing to do
    }

    @Override
    public void onIviErrorNotification(ConnectivityContext context, IviErrorCode event){
        //Nothing to do
    }

    /**
     * Only WIFI_REQUESTED acts on credentials; in other states they are only kept in the context
     * for a later startWifiConnection.
     */
    @Override
    public void onCredentialsReceived(ConnectivityContext context){
        //Handled differently depending on the Wi-Fi state
    }

    /**
     * Upgrades only from WIFI_NOT_INITIALIZED, so an adapter marked WIFI_DISABLED before
     * initialization finished stays disabled.
     */
    @Override
    public void onWifiP2pInitialized(ConnectivityContext context){
        //Set Wi-Fi adapter state to enabled.
        if(context.getWifiAdapterState() == WifiAdapterState.WIFI_NOT_INITIALIZED){
            context.setWifiAdapterState(WifiAdapterState.WIFI_ENABLED);
        }
    }

    @Override
    public void onWifiP2pConnectionStateChanged(ConnectivityContext context, WifiEvent event, WifiError reason){
        // A DISCONNECTED event turns WIFI_DISABLED into WIFI_ENABLED. A DISABLED event sets
        // WIFI_DISABLED from any adapter state, WIFI_NOT_INITIALIZED included, and other events
        // leave it.
        switch (event){
            case DISCONNECTED:
                //Set Wi-Fi adapter state to enabled, if it was disabled
                if(context.getWifiAdapterState() == WifiAdapterState.WIFI_DISABLED){
                    context.setWifiAdapterState(WifiAdapterState.WIFI_ENABLED);
                }
                break;
            case DISABLED:
                //Set Wi-Fi adapter state to disabled
                context.setWifiAdapterState(WifiAdapterState.WIFI_DISABLED);
                break;
            default:
                break;
        }
    }

    /**
     * Each constant calls this first and then starts re-initialization with
     * initializeWifiConnection.
     */
    @Override
    public void onWifiAdapterClosed(ConnectivityContext context){
        //Set Wi-Fi adapter state to not initialized, as we have to initialize it a new
        context.setWifiAdapterState(WifiAdapterState.WIFI_NOT_INITIALIZED);
    }

}
