/*
 * Checks the states of the connectivity service on top of the device that ConnectivityHost sets
 * up; each test gets a fresh host and stops the service afterwards. Three tests start the main
 * screen with one part missing (Bluetooth off, head unit not paired, Wi-Fi off), send the system's
 * answer as a broadcast, and read the state from the bound connectivity stub. The last test runs
 * the service directly, registers a listener that records every state, and plays the full RFCOMM
 * setup and P2P group formation. The looper is PAUSED, so posted work runs only inside
 * ConnectivityHost.idle.
 */
package com.bosch.myspin.wlan;

import static com.bosch.myspin.wlan.ConnectivityHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.DisconnectedMySpinServiceControlActivity;
import com.bosch.myspin.keyboardlib.DisconnectedFragment;
import com.bosch.myspin.serverimpl.connection.detector.ConnectionDetectorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The WLAN connectivity service as the main activity starts it: the main screen's vehicle mode
 * reaches it and its connection page; a bound listener follows its states while the head unit,
 * paired over Bluetooth, runs the setup exchange over RFCOMM and the Wi-Fi P2P group forms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConnectivityTest {

    /**
     * Filled by the listener in the last test; synchronized so the listener's adds and the test's
     * reads do not race.
     */
    private final List<ConnectivityState> states = Collections.synchronizedList(new ArrayList<ConnectivityState>());
    private ConnectivityHost host;

    @Before
    public void hostParts() {
        host = new ConnectivityHost();
    }

    @After
    public void stopService() {
        host.stop();
    }

    /**
     * The main screen after the setup, in vehicle mode, starts the service and shows the connection
     * page; with Bluetooth off it says so, and its action turns Bluetooth on and the link goes on.
     */
    @Test
    public void appStartWithBluetoothOffShowsItsPageWhoseActionLeadsOnToBluetoothConnecting() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts disabled, so the page's action button shows the BT_DISABLED
        // description.
        shadowOf(adapter).setEnabled(false);
        DisconnectedMySpinServiceControlActivity main = startMainScreen();

        Fragment page = main.getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.fragmentContainer);
        assertTrue(String.valueOf(page), page instanceof DisconnectedFragment && page.getView().isShown());
        TextView action = page.getView().findViewById(ResourceIds.IdRes.actionButton);
        assertEquals(ConnectivityState.BT_DISABLED.getDescription(host.app.getResources()), action.getText().toString());
        // The click enables the adapter, but the service sees the change only through the STATE_ON
        // broadcast sent next.
        action.performClick();
        assertTrue(adapter.isEnabled());
        // The system tells of Bluetooth on.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(300);
        assertEquals(ConnectivityState.BT_CONNECTING, host.connectivity.getConnectivityState());
    }

    /** The head unit paired only after the start: the pairing leads on to the link. */
    @Test
    public void pairingAfterTheStartLeadsOnToBluetoothConnecting() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Keeps the host's only bonded device so it can be restored later, then empties the bonded
        // set so the service starts with no pairing.
        BluetoothDevice headUnit = adapter.getBondedDevices().iterator().next();
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        startMainScreen();
        assertEquals(ConnectivityState.BT_NOT_PAIRED, host.connectivity.getConnectivityState());
        // The user pairs the head unit in the system's settings.
        shadowOf(adapter).setBondedDevices(Collections.singleton(headUnit));
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, headUnit)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle(300);
        assertEquals(ConnectivityState.BT_CONNECTING, host.connectivity.getConnectivityState());
    }

    /** With Wi-Fi off at the start the connection page says so; its action turns Wi-Fi on and the link goes on. */
    @Test
    public void wifiOffAtTheStartShowsItsPageWhoseActionLeadsOnToTheLink() throws Exception {
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi and the sticky P2P state are both turned off; the disabled sticky broadcast
        // replaces the host's enabled one.
        wifi.setWifiEnabled(false);
        host.app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        DisconnectedMySpinServiceControlActivity main = startMainScreen();

        TextView action = main.findViewById(ResourceIds.IdRes.actionButton);
        assertEquals("Wi-Fi is off", action.getText().toString());
        action.performClick();
        assertTrue(wifi.isWifiEnabled());
        // The system turns Wi-Fi P2P on with Wi-Fi.
        host.app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        idle(200);
        // connect plays the whole head unit exchange and group formation, which ends in CONNECTED.
        host.connect();
        assertEquals(ConnectivityState.CONNECTED, host.connectivity.getConnectivityState());
    }

    /** The main screen after the setup, with the service it starts running. */
    private DisconnectedMySpinServiceControlActivity startMainScreen() throws Exception {
        // The setup flag is set first, since the main screen under test is the one shown after the
        // setup.
        AppSettings.getInstance(host.app).setSetupCompleted(true);
        ActivityController<DisconnectedMySpinServiceControlActivity> main =
                Robolectric.buildActivity(DisconnectedMySpinServiceControlActivity.class).create();
        // The service runs between create and start: runStartedService needs the start intent
        // recorded by then, and binds from start onward find the registered binder.
        host.runStartedService();
        main.start().resume().visible();
        idle(300);
        return main.get();
    }

    @Test
    public void bluetoothSetupThenWifiP2pConnectsAndOpensTheMainScreen() throws Exception {
        // Runs the service with a built ACTION_START intent instead of one the app recorded.
        host.runService(new Intent(host.app, WlanP2PConnectivityService.class).setAction(WlanP2PConnectivityService.ACTION_START));
        host.connectivity.registerConnectivityChangeListener(new ConnectivityListener.ConnectivityListenerStub() {
            @Override
            public void onConnectivityStateChanged(ConnectivityState state) {
                states.add(state);
            }

            @Override
            public void onConnectionStopped() {
            }

            @Override
            public void onRetryWifiConnection() {
            }
        }.asBinder());
        idle(200);
        // The first state the fresh listener receives is BT_CONNECTING, because the bonded head
        // unit is present from the start.
        assertEquals(ConnectivityState.BT_CONNECTING, states.get(0));
        assertTrue(shadowOf(host.controller.get()).getLastForegroundNotification() != null);

        JSONObject init = host.connect();
        // The init request carries the region the host set as preferred.
        assertEquals("DE", init.getJSONObject("payload").getString("regionCode"));
        assertTrue(states.contains(ConnectivityState.BT_CONNECTED));
        // getNextStartedService returns the earliest start not yet consumed. The connectivity
        // service itself was built directly by runService, not started, so it is not in that list.
        assertEquals(ConnectionDetectorService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertEquals(ConnectivityState.CONNECTED, host.connectivity.getConnectivityState());
        assertEquals(ConnectivityState.CONNECTED, states.get(states.size() - 1));
        assertEquals(DisconnectedMySpinServiceControlActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }
}
