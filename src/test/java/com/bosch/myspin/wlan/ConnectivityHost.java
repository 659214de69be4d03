/*
 * Sets up the device side that the WLAN connectivity service needs under Robolectric, then plays
 * the head unit's part. The constructor fixes ANDROID_ID, installs a key store provider if none is
 * present, sets the region DE, grants location, Bluetooth-connect and nearby-Wi-Fi permissions
 * plus overlay drawing, enables Bluetooth with one bonded device, and sends a sticky Wi-Fi P2P
 * enabled broadcast. runService or runStartedService must come before connect, because connect
 * reads the RFCOMM server socket from the running service. The phone's messages are read on a
 * background thread while the test thread keeps idling the main looper, and stop destroys the
 * service and shuts that thread down.
 */
package com.bosch.myspin.wlan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.bosch.myspin.launcherlib.internal.LauncherPreferences;
import com.bosch.myspin.launcherlib.internal.cloud.CloudTest;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of the vehicle link over Bluetooth and Wi-Fi P2P under Robolectric, shared by
 * ConnectivityTest and the car link tests: the device (ANDROID_ID, key store, permissions, region),
 * its Bluetooth adapter with the paired head unit and Wi-Fi P2P; it runs the connectivity service
 * the app starts and answers its bind, and plays the head unit's setup over RFCOMM and the P2P
 * group that then forms.
 */
public final class ConnectivityHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single thread for the blocking readLine calls on the phone's output, so the test thread
     * stays free to idle the main looper; stop calls shutdownNow on it.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    private final BluetoothDevice headUnit;
    /**
     * Package-private and set only by runService; ConnectivityTest reads the controller and the
     * connectivity stub directly.
     */
    ServiceController<WlanP2PConnectivityService> controller;
    ConnectivityService connectivity;

    public ConnectivityHost() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
        // Security providers are global to the JVM, so the key store provider is added only when a
        // previous test has not already added it.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new CloudTest.DeviceKeyStore());
        }
        LauncherPreferences.getInstance(app).setPreferredRegion("DE");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES);
        ShadowSettings.setCanDrawOverlays(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        headUnit = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headUnit).setName(WlanP2PConnectivityService.getDeviceName(app));
        shadowOf(adapter).setBondedDevices(Collections.singleton(headUnit));
        // Sticky, so a receiver the service registers later still gets the P2P enabled state at
        // once; a test can replace it with its own sticky broadcast.
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    }

    /** Stops the service and the reader. */
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
        reader.shutdownNow();
    }

    /** Runs the service as the app started it (its recorded start intent). */
    public void runStartedService() {
        // Uses the first recorded start intent whose action is ACTION_START; get() throws
        // NoSuchElementException if the app started none.
        runService(shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> WlanP2PConnectivityService.ACTION_START.equals(intent.getAction())).findFirst().get());
    }

    /** The host's part of a started service: it runs, answers the app's binds and is listed as running. */
    void runService(Intent start) {
        // create and then startCommand(flags 0, startId 1), so onStartCommand has seen the start
        // intent before the bind below.
        controller = Robolectric.buildService(WlanP2PConnectivityService.class, start).create().startCommand(0, 1);
        IBinder binder = controller.get().onBind(start);
        connectivity = ConnectivityService.ConnectivityServiceStub.asInterface(binder);
        ComponentName name = new ComponentName(app, WlanP2PConnectivityService.class);
        // The main screen binds with the start action while the service is not running, without it after.
        for (Intent bind : new Intent[]{new Intent(app, WlanP2PConnectivityService.class), new Intent(start)}) {
            // Both intents map to the same component and binder, so either kind of bind returns
            // this service's stub.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
        }
        // Lists the service as the only running service in the activity manager shadow, for code
        // that checks whether it runs.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    /**
     * The paired head unit connects over RFCOMM and runs the setup exchange, then the Wi-Fi P2P
     * group with it forms. Returns the phone's init request.
     */
    public JSONObject connect() throws Exception {
        // deviceConnected hands the server socket a connection from the head unit. The returned
        // socket's input feeder writes what the phone reads, and its output sink yields what the
        // phone writes.
        BluetoothSocket socket = shadowOf(awaitServerSocket()).deviceConnected(headUnit);
        OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();
        BufferedReader fromPhone = new BufferedReader(
                new InputStreamReader(shadowOf(socket).getOutputStreamSink(), StandardCharsets.UTF_8));

        // Each response echoes the request's id with the matching ivi type, in the order the phone
        // sends its requests: detect, init, WLAN state, P2P PBC connection.
        JSONObject detect = read(fromPhone, "phoneDetectRequest");
        send(toPhone, detect, "iviDetectResponse", null);
        JSONObject init = read(fromPhone, "phoneInitRequest");
        send(toPhone, init, "iviInitResponse", new JSONObject().put("version", 3).put("customerId", "STANDIN")
                .put("connectionType", "P2P").put("authenticationType", "PBC"));
        JSONObject wlanState = read(fromPhone, "phoneWlanStateRequest");
        send(toPhone, wlanState, "iviWlanStateResponse", new JSONObject().put("iviWlanState", "READY"));
        JSONObject p2p = read(fromPhone, "phoneWlanP2PPbcConnectionRequest");
        send(toPhone, p2p, "iviWlanP2PPbcConnectionResponse", new JSONObject().put("deviceName", "aa:bb:cc:dd:ee:ff"));
        // Gives the service 300 ms of main-looper idling after the P2P connection response before
        // the group broadcast is sent.
        idle(300);

        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = "aa:bb:cc:dd:ee:ff";
        WifiP2pGroup group = new WifiP2pGroup();
        // setOwner is not public on WifiP2pGroup, so it is called by reflection. The owner address
        // equals the deviceName the head unit sent in its last response.
        ReflectionHelpers.callInstanceMethod(group, "setOwner", ReflectionHelpers.ClassParameter.from(WifiP2pDevice.class, owner));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
        idle(300);
        return init;
    }

    /** The RFCOMM server socket the service's Bluetooth transport listens on. */
    private BluetoothServerSocket awaitServerSocket() throws Exception {
        // Reaches serverConnection.bluetoothTransport.serverSocket by field name, so renaming any
        // of these fields breaks the lookup.
        Object transport = ReflectionHelpers.getField(
                ReflectionHelpers.getField(controller.get(), "serverConnection"), "bluetoothTransport");
        // Polls up to 100 times with 20 ms of idling each, about 2 s, since the socket may not
        // exist yet right after the service starts.
        for (int i = 0; i < 100; i++) {
            BluetoothServerSocket serverSocket = ReflectionHelpers.getField(transport, "serverSocket");
            if (serverSocket != null) {
                return serverSocket;
            }
            idle(20);
        }
        throw new AssertionError("the service does not listen on RFCOMM");
    }

    /** Reads the phone's next message of the given type, skipping others, within 5 s. */
    private JSONObject read(BufferedReader in, String type) throws Exception {
        // Runs on the reader thread. readLine blocks until the phone writes a line, and lines of
        // any other type are dropped.
        Callable<JSONObject> next = () -> {
            JSONObject message;
            do {
                message = new JSONObject(in.readLine());
            } while (!type.equals(message.getString("type")));
            return message;
        };
        java.util.concurrent.Future<JSONObject> message = reader.submit(next);
        // The test thread keeps idling the main looper in the meantime, so the service's
        // main-thread work that writes the message can run.
        long end = System.currentTimeMillis() + 5000;
        while (!message.isDone() && System.currentTimeMillis() < end) {
            idle(20);
        }
        // With a zero timeout this returns the finished result, throws TimeoutException if 5 s
        // passed without the message, or throws ExecutionException if the read failed.
        return message.get(0, TimeUnit.MILLISECONDS);
    }

    private static void send(OutputStream out, JSONObject request, String type, JSONObject payload) throws Exception {
        // Replies carry the request's id; the payload is left out when null, as for the detect
        // response.
        JSONObject response = new JSONObject().put("id", request.getString("id")).put("type", type);
        if (payload != null) {
            response.put("payload", payload);
        }
        out.write((response + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Idles the main looper at least once, sleeping 10 ms between passes until millis of wall time
     * have passed. This gives the background threads, such as the Bluetooth transport and the
     * reader, time to post their work.
     */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
