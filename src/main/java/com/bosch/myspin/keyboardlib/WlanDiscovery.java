/*
 * Drives a Wi-Fi P2P connection to the IVI and reports its progress to a WlanDiscoveryListener.
 * initialize obtains the manager and channel and registers a receiver whose P2P state broadcasts
 * mark the adapter initialized, which connectWithTimeout requires. An attempt stores the peer and
 * WPS setup, starts the timeout, and either connects to a MAC address at once or discovers peers
 * and connects when a device with that name appears. Connection broadcasts then turn the attempt
 * into CONNECTED, WRONG_PEER or DISCONNECTED. The peer and connected fields are the shared state;
 * a non-null peer means an attempt is running or up, and reset, release, timeouts and failures
 * clear it.
 */
package com.bosch.myspin.keyboardlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.regex.Pattern;

/**
 * Wi-Fi P2P side of the connection to the IVI. It initializes the P2P adapter, connects to the
 * P2P device the IVI named (by push button or PIN) with a timeout, and reports the adapter and
 * connection changes to its {@link WlanDiscoveryListener}. All callbacks run on the main thread.
 */
public class WlanDiscovery {

    private static final String TAG = "MySpin:WlanP2P:Discovery";

    /** Address reported when the own P2P device is not known (Android hides it from apps). */
    private static final String UNKNOWN_DEVICE_ADDRESS = "02:00:00:00:00:00";

    /**
     * Matches a whole string of six colon-separated two-digit hex pairs; anything else, such as a
     * device name, goes through discovery.
     */
    private static final Pattern MAC_ADDRESS = Pattern.compile("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}");

    /**
     * Bound to the main looper, so timeoutTask runs on the main thread like the receiver and
     * channel callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private WifiP2pManager manager;

    private WifiP2pManager.Channel channel;

    private WlanDiscoveryListener listener;

    /**
     * Updated from THIS_DEVICE_CHANGED broadcasts and handed to onWifiP2pInitialized; it stays at
     * the unknown value until such a broadcast carries an address.
     */
    private String ownDeviceAddress = UNKNOWN_DEVICE_ADDRESS;

    /**
     * True once onWifiP2pInitialized has been sent for the current channel; connectWithTimeout
     * refuses to start without it, and both channel loss and release clear it.
     */
    private boolean initialized;

    /** Whether P2P is enabled; null until the first state broadcast. */
    private Boolean enabled;

    /** The context the receiver is registered with, or null. */
    private Context receiverContext;

    /** The P2P device of the IVI (address or name) while a connection is running or up. */
    private String peer;

    /**
     * Built by connectWithTimeout and read by connect, which may run later, once discovery finds
     * the peer.
     */
    private WpsInfo wps;

    /**
     * Set only when a formed group contains the peer; it lets a later group loss be reported as
     * DISCONNECTED and keeps the timeout from acting.
     */
    private boolean connected;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // A connection that came up, or an attempt already cleared, makes this a no-op.
            if (peer != null && !connected) {
                Log.w(TAG, "Connection to " + peer + " timed out");
                manager.cancelConnect(channel, null);
                peer = null;
                listener.onWifiP2pConnectionStateChanged(WifiEvent.TIMEOUT, null);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // A missing device or address keeps the last known address.
                if (device != null && device.deviceAddress != null) {
                    ownDeviceAddress = device.deviceAddress;
                }
            } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // A missing state extra counts as disabled.
                onP2pStateChanged(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                        WifiP2pManager.WIFI_P2P_STATE_DISABLED));
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Peers are fetched only while an attempt waits for a named device; while
                // connected or idle, peer changes are ignored.
                if (peer != null && !connected && channel != null) {
                    manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList peers) {
                            connectToPeer(peers);
                        }
                    });
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                // A missing info extra counts as no group formed.
                onConnectionChanged(info != null && info.groupFormed, group);
            }
        }
    };

    /**
     * Initializes the P2P adapter. The listener gets onWifiP2pInitialized once the P2P state is
     * known, after a DISABLED event while P2P is off.
     */
    public void initialize(Context context, WlanDiscoveryListener discoveryListener) {
        listener = discoveryListener;
        Context appContext = context.getApplicationContext();
        // The manager is fetched once and reused by later initialize calls.
        if (manager == null) {
            manager = (WifiP2pManager) appContext.getSystemService(Context.WIFI_P2P_SERVICE);
        }
        if (manager == null) {
            Log.e(TAG, "Wi-Fi P2P is not supported");
            // Without P2P support only DISABLED is reported and initialized stays false, so
            // connectWithTimeout throws WifiException.
            listener.onWifiP2pConnectionStateChanged(WifiEvent.DISABLED, null);
            return;
        }
        if (channel == null) {
            // Losing the channel clears the connection state and the channel, so the next
            // initialize creates a new channel while the receiver stays registered.
            channel = manager.initialize(appContext, Looper.getMainLooper(), new WifiP2pManager.ChannelListener() {
                @Override
                public void onChannelDisconnected() {
                    Log.w(TAG, "Wi-Fi P2P channel lost");
                    channel = null;
                    initialized = false;
                    peer = null;
                    connected = false;
                    listener.onWifiP2pConnectionClosed();
                }
            });
        }
        // The receiver is registered only once; on that first registration the sticky state
        // broadcast reaches onP2pStateChanged, which sends onWifiP2pInitialized.
        if (receiverContext == null) {
            IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            // The P2P state broadcast is sticky, so the current state arrives right away.
            receiverContext = appContext;
            receiverContext.registerReceiver(receiver, filter);
        } else if (Boolean.TRUE.equals(enabled)) {
            // With the receiver already registered no state broadcast arrives again, so after a
            // lost channel a repeat call with P2P on reports initialization here; with P2P off it
            // waits for the next ENABLED broadcast.
            initialized = true;
            listener.onWifiP2pInitialized(ownDeviceAddress);
        }
    }

    /**
     * Connects to the given P2P device of the IVI, by push button or with a PIN.
     *
     * @param device         Address or name of the IVI's P2P device.
     * @param pin            PIN to enter, or null for push button.
     * @param timeoutSeconds Time until a TIMEOUT event ends the attempt.
     * @throws ConnectionBusyException If another connection is running.
     * @throws WifiException           If the adapter is not initialized.
     */
    public void connectWithTimeout(String device, String pin, int timeoutSeconds) throws WifiException {
        if (channel == null || !initialized) {
            throw new WifiException("Wi-Fi P2P is not initialized");
        }
        // Only one attempt at a time: peer stays set while connected too, so a second call fails
        // until reset, a disconnect, a timeout or a failure clears it.
        if (peer != null) {
            throw new ConnectionBusyException("A Wi-Fi P2P connection to " + peer + " is running");
        }
        // peer and wps are set before any framework call so that broadcasts and callbacks
        // answering this attempt find them.
        peer = device;
        connected = false;
        wps = new WpsInfo();
        // A null PIN means push button; a PIN is entered with keypad setup.
        if (pin == null) {
            wps.setup = WpsInfo.PBC;
        } else {
            wps.setup = WpsInfo.KEYPAD;
            wps.pin = pin;
        }
        // The timer starts before connect or discovery, so it covers discovery too; 30 seconds
        // becomes 30000 ms, multiplied as a long.
        handler.postDelayed(timeoutTask, timeoutSeconds * 1000L);
        if (MAC_ADDRESS.matcher(device).matches()) {
            connect(device);
        } else {
            // A device known by name is connected once discovery finds it (PEERS_CHANGED).
            manager.discoverPeers(channel, new ActionResult(WifiError.DISCOVERY_NOT_STARTED));
        }
    }

    /**
     * Connects with a PIN to the given P2P device of the IVI.
     *
     * @param pin            The PIN the IVI gave.
     * @param groupName      The group information the IVI gave with the PIN.
     * @param deviceAddress  Address or name of the IVI's P2P device.
     * @param timeoutSeconds Time until a TIMEOUT event ends the attempt.
     */
    public void startP2pConnection(String pin, String groupName, String deviceAddress, long timeoutSeconds)
            throws WifiException {
        Log.d(TAG, "startP2pConnection() to " + deviceAddress + " (" + groupName + ")");
        // groupName is only logged; the PIN and address go to connectWithTimeout with the seconds
        // cast to int.
        connectWithTimeout(deviceAddress, pin, (int) timeoutSeconds);
    }

    /**
     * Ends a running or established connection, so that a new one can be started at once.
     *
     * @throws RetryException If the adapter is not initialized.
     */
    public void reset() throws RetryException {
        if (channel == null) {
            throw new RetryException("Wi-Fi P2P is not initialized");
        }
        // Removing the timer first keeps a TIMEOUT from being reported for the attempt being
        // ended.
        handler.removeCallbacks(timeoutTask);
        // Only a pending attempt is cancelled, while removeGroup always runs to leave any formed
        // group; neither call reports a failure to the listener.
        if (peer != null && !connected) {
            manager.cancelConnect(channel, null);
        }
        manager.removeGroup(channel, null);
        // No event is sent to the listener for a reset.
        peer = null;
        connected = false;
    }

    /**
     * Releases the adapter and stops all reports.
     */
    public void release(Context context) {
        // Stops the timer and unregisters the receiver if registered; enabled returns to null, so
        // the next initialize registers again and waits for the sticky state, while the manager is
        // kept.
        handler.removeCallbacks(timeoutTask);
        if (receiverContext != null) {
            receiverContext.unregisterReceiver(receiver);
            receiverContext = null;
        }
        channel = null;
        enabled = null;
        initialized = false;
        peer = null;
        connected = false;
    }

    /**
     * Reports each adapter change once: a first broadcast with P2P off gives DISABLED and then
     * onWifiP2pInitialized; a later ENABLED gives DISCONNECTED, and initialization is not repeated
     * while the channel lasts.
     */
    private void onP2pStateChanged(int state) {
        if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            // A re-enabled adapter shows up as DISCONNECTED.
            if (Boolean.FALSE.equals(enabled)) {
                listener.onWifiP2pConnectionStateChanged(WifiEvent.DISCONNECTED, null);
            }
            enabled = true;
            if (channel != null && !initialized) {
                initialized = true;
                listener.onWifiP2pInitialized(ownDeviceAddress);
            }
        } else if (!Boolean.FALSE.equals(enabled)) {
            // Repeated disabled broadcasts are skipped by the check above; turning off ends a
            // running attempt with only the DISABLED event.
            enabled = false;
            handler.removeCallbacks(timeoutTask);
            peer = null;
            connected = false;
            listener.onWifiP2pConnectionStateChanged(WifiEvent.DISABLED, null);
            // A channel first seen while P2P is off is still reported as initialized, so the
            // listener learns the own address.
            if (channel != null && !initialized) {
                initialized = true;
                listener.onWifiP2pInitialized(ownDeviceAddress);
            }
        }
    }

    /**
     * Compares the waited-for name case-sensitively with device names; the first match stops
     * discovery and connects to that device's address.
     */
    private void connectToPeer(WifiP2pDeviceList peers) {
        for (WifiP2pDevice device : peers.getDeviceList()) {
            // peer and connected are checked again because the peer list arrives asynchronously
            // and the attempt may have ended by then.
            if (peer != null && !connected && peer.equals(device.deviceName)) {
                manager.stopPeerDiscovery(channel, new ActionResult(WifiError.DISCOVERY_NOT_STOPPED));
                connect(device.deviceAddress);
                return;
            }
        }
    }

    private void connect(String deviceAddress) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = deviceAddress;
        config.wps = wps;
        // Success is not reported here; the outcome comes through the CONNECTION_CHANGED broadcast
        // or the timeout.
        manager.connect(channel, config, new ActionResult(WifiError.CONNECT_ERROR));
    }

    /**
     * Only the first formed group of a running attempt is judged: it stops the timer and reports
     * CONNECTED if the peer is owner or client, else ERROR with WRONG_PEER. A group loss is
     * reported only when connected; other broadcasts, such as repeats while connected, are
     * ignored.
     */
    private void onConnectionChanged(boolean groupFormed, WifiP2pGroup group) {
        if (groupFormed && peer != null && !connected) {
            handler.removeCallbacks(timeoutTask);
            if (isPeerInGroup(group)) {
                connected = true;
                listener.onWifiP2pConnectionStateChanged(WifiEvent.CONNECTED, null);
            } else {
                // The attempt ends without removing the formed group.
                peer = null;
                listener.onWifiP2pConnectionStateChanged(WifiEvent.ERROR, WifiError.WRONG_PEER);
            }
        } else if (!groupFormed && connected) {
            peer = null;
            connected = false;
            listener.onWifiP2pConnectionStateChanged(WifiEvent.DISCONNECTED, null);
        }
    }

    private boolean isPeerInGroup(WifiP2pGroup group) {
        if (group == null) {
            return false;
        }
        if (isPeer(group.getOwner())) {
            return true;
        }
        for (WifiP2pDevice client : group.getClientList()) {
            if (isPeer(client)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPeer(WifiP2pDevice device) {
        // The address is compared case-insensitively and the name exactly; peer is not null here
        // because onConnectionChanged checks it first.
        return device != null && (peer.equalsIgnoreCase(device.deviceAddress) || peer.equals(device.deviceName));
    }

    /**
     * Reports a failed P2P action as ERROR; a busy framework as ADAPTER_BUSY, else the given reason.
     */
    private class ActionResult implements WifiP2pManager.ActionListener {

        private final WifiError error;

        ActionResult(WifiError error) {
            this.error = error;
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(int reason) {
            Log.w(TAG, "Wi-Fi P2P action failed (" + reason + ") -> " + error);
            // Failing to stop discovery leaves the attempt running; other failures end it so a new
            // one can start. A BUSY reason always maps to ADAPTER_BUSY.
            if (error != WifiError.DISCOVERY_NOT_STOPPED) {
                handler.removeCallbacks(timeoutTask);
                peer = null;
            }
            listener.onWifiP2pConnectionStateChanged(WifiEvent.ERROR,
                    reason == WifiP2pManager.BUSY ? WifiError.ADAPTER_BUSY : error);
        }
    }
}
