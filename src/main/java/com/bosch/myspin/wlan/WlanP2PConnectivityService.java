/*
 * Runs the phone side of a Bluetooth-negotiated Wi-Fi link to the IVI as a foreground service. A
 * ConnectivityContext (a ProxyConnection) holds the connection logic. The service forwards
 * Bluetooth and Wi-Fi events into it and, as its WlanController, carries out its requests through
 * a BluetoothConnection and a WlanDiscovery. State changes the controller reports are queued on a
 * single-thread executor, then delivered to bound listeners on the main thread and shown in the
 * ongoing notification. Start and stop arrive as intents, from BluetoothConnectionStateReceiver
 * for auto start or as the plain actions. Binder calls, queued tasks and lifecycle handlers
 * synchronize on stateLock.
 */
package com.bosch.myspin.wlan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds.StringRes;
import com.bosch.myspin.disconnected.common.AppInitializer;
import com.bosch.myspin.disconnected.launcher.DisconnectedMySpinServiceControlActivity;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.OverlayPermissionHelper;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.PermissionChecker;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.PermissionGroups;
import com.bosch.myspin.keyboardlib.AlreadyConnectedException;
import com.bosch.myspin.keyboardlib.BluetoothCloseReason;
import com.bosch.myspin.keyboardlib.BluetoothConnection;
import com.bosch.myspin.keyboardlib.BluetoothDisabledException;
import com.bosch.myspin.keyboardlib.BluetoothEvent;
import com.bosch.myspin.keyboardlib.ConnectivityContext;
import com.bosch.myspin.keyboardlib.ConnectionError;
import com.bosch.myspin.keyboardlib.ConnectionInProgressException;
import com.bosch.myspin.keyboardlib.ConnectionState;
import com.bosch.myspin.keyboardlib.InvalidRequestException;
import com.bosch.myspin.keyboardlib.IviErrorCode;
import com.bosch.myspin.keyboardlib.IviEventListener;
import com.bosch.myspin.keyboardlib.IviInfo;
import com.bosch.myspin.keyboardlib.IviState;
import com.bosch.myspin.keyboardlib.MessageCreationException;
import com.bosch.myspin.keyboardlib.NotConnectedException;
import com.bosch.myspin.keyboardlib.NotPairedException;
import com.bosch.myspin.keyboardlib.ProxyConnection;
import com.bosch.myspin.keyboardlib.RetryException;
import com.bosch.myspin.keyboardlib.WifiConnectionCallback;
import com.bosch.myspin.keyboardlib.WifiException;
import com.bosch.myspin.keyboardlib.WifiStateCallback;
import com.bosch.myspin.keyboardlib.WlanController;
import com.bosch.myspin.keyboardlib.WlanDiscovery;
import com.bosch.myspin.keyboardlib.WlanDiscoveryListener;
import com.bosch.myspin.keyboardlib.WifiError;
import com.bosch.myspin.keyboardlib.WifiEvent;
import com.bosch.myspin.launcherlib.ConnectionStateListener;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.MySpinConnectionState;
import com.bosch.myspin.launcherlib.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class WlanP2PConnectivityService extends Service implements IviEventListener, WlanDiscoveryListener, WlanController {
    /**
     * Guards the controller, the listener list, lastState and the lifecycle fields across binder
     * threads, the executor thread and the main thread.
     */
    private final Object stateLock = new Object();

    public static final String ACTION_START = WlanP2PConnectivityService.class.getName() + ".ACTION_START";
    public static final String ACTION_START_FOR_AUTO_START = WlanP2PConnectivityService.class.getName() + ".ACTION_START_FOR_AUTO_START";
    public static final String ACTION_STOP = WlanP2PConnectivityService.class.getName() + ".ACTION_STOP";
    public static final String ACTION_STOP_FOR_AUTO_START = WlanP2PConnectivityService.class.getName() + ".ACTION_STOP_FOR_AUTO_START";
    /**
     * Passed to the notification factory together with ACTION_STOP. onStartCommand answers it by
     * calling retryConnection on the controller.
     */
    private static final String ACTION_RETRY = WlanP2PConnectivityService.class.getName() + ".ACTION_RETRY";

    /**
     * Holds the raw binders of registered listeners, and each is converted with asInterface at
     * delivery time. Iteration happens under stateLock, because the synchronized list alone does
     * not guard a for-each loop.
     */
    private List<IBinder> listeners = Collections.synchronizedList(new ArrayList<IBinder>());
    private ConnectivityContext connectivityController;

    private WlanDiscovery wlanDiscovery;

    /**
     * Set true by the first start intent and set false by a stop, a missing region or
     * stopConnection. Queued tasks check it and do nothing once it is false.
     */
    private AtomicBoolean running;

    private String regionName;

    /**
     * True only after a start via ACTION_START_FOR_AUTO_START. It is cleared by the first
     * CONNECTED state, which then opens vehicle mode, and it decides whether an auto start stop is
     * obeyed.
     */
    private AtomicBoolean autoStarted;

    /**
     * Read once in onCreate, so a settings change applies only when the service is next created.
     */
    private boolean useExtendedNotification;

    private ConnectivityNotificationFactory notificationFactory;

    private BluetoothConnection serverConnection;

    /**
     * A single thread, so controller state updates are handled one at a time in submission order.
     * onDestroy sets it to null so later callbacks are dropped.
     */
    private ExecutorService executor;

    private BluetoothConnectionStateReceiver bluetoothReceiver;

    private final ConnectionStateListener connectionStateListener = new ConnectionStateListener() {
        @Override
        public void onConnectionStateChanged(MySpinConnectionState newState) {
            synchronized (stateLock) {
                // Refreshes the notification only on a change into DISCONNECTED while running.
                if (running.get() && lastState != newState
                        && newState == MySpinConnectionState.DISCONNECTED) {
                    updateNotification();
                }
                lastState = newState;
            }
        }
    };

    /**
     * The last launcher connection state seen by connectionStateListener. It starts as
     * DISCONNECTED, so notification updates in updateConnectivityState are allowed before any
     * callback arrives.
     */
    private MySpinConnectionState lastState = MySpinConnectionState.DISCONNECTED;

    /**
     * Returned to every client from onBind. Its calls may run on binder threads, and each takes
     * stateLock before touching the controller or the listener list.
     */
    private final ConnectivityService.ConnectivityServiceStub binder = new ConnectivityService.ConnectivityServiceStub() {
        @Override
        public ConnectivityState getConnectivityState() {
            synchronized (stateLock) {
                return connectivityController.getConnectivityState();
            }
        }

        @Override
        public void registerConnectivityChangeListener(IBinder listener) throws RemoteException {
            synchronized (stateLock) {
                // Duplicates are found with equals on IBinder, so a binder registered twice is
                // kept once.
                if (listener == null || listeners.contains(listener)) {
                    Log.i("MySpin:WlanP2P:Conn", "registerConnectivityChangeListener: Can't register a null or duplicate listener");
                } else {
                    listeners.add(listener);
                    // Pushes the current state to the new listener at once, so it need not wait
                    // for the next change. A RemoteException here reaches the caller, but the
                    // listener stays registered.
                    ConnectivityState CurrentState = connectivityController.getConnectivityState();
                    ConnectivityListener connectivityListener =
                            ConnectivityListener.ConnectivityListenerStub.asInterface(listener);
                    if (connectivityListener != null) {
                        connectivityListener.onConnectivityStateChanged(CurrentState);
                    }
                }
            }
        }

        @Override
        public void unregisterConnectivityChangeListener(IBinder listener) {
            synchronized (stateLock) {
                // An unknown or null binder is ignored.
                if (listeners.contains(listener)) {
                    listeners.remove(listener);
                }
            }
        }

        @Override
        public void disconnectIvi() {
            synchronized (stateLock) {
                connectivityController.onIviDisconnected();
            }
        }

        @Override
        public void retryConnection() {
            synchronized (stateLock) {
                // When already connected, a retry leaves the link alone: it replays CONNECTED to
                // listeners and brings up the control activity.
                if (connectivityController.getConnectivityState() == ConnectivityState.CONNECTED) {
                    notifyConnectivityListeners(ConnectivityState.CONNECTED);
                    openControlActivity();
                } else {
                    connectivityController.retryConnection();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds all shared state under stateLock. Android calls onCreate before the first
        // onStartCommand or onBind, so running and autoStarted exist when those need them.
        synchronized (stateLock) {
            notificationFactory = new ConnectivityNotificationFactory(this, ACTION_STOP, ACTION_RETRY);
            running = new AtomicBoolean();
            autoStarted = new AtomicBoolean();
            useExtendedNotification = AppSettings.getInstance(this).isExtendedNotificationEnabled();
            executor = Executors.newSingleThreadExecutor();
            connectivityController = new ProxyConnection(false);
            String iviName = getDeviceName(this);
            // Built with the name from getDeviceName, with this service as listener for its
            // Bluetooth events.
            serverConnection = new BluetoothConnection(this, iviName, this);
            wlanDiscovery = new WlanDiscovery();
            bluetoothReceiver = new BluetoothConnectionStateReceiver();
            // Only ACTION_CONNECTION_STATE_CHANGED is registered here, so this instance never sees
            // the ACL actions. The receiver's own settings and device checks still decide whether
            // it sends anything.
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(bluetoothReceiver, intentFilter);
            LauncherManager.getInstance().getLauncher().addConnectionListener(connectionStateListener);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (stateLock) {
            if (executor != null) {
                // shutdownNow interrupts a running task and drops queued ones. Setting the field
                // to null makes updateConnectivityState, stopConnection and retryWifiConnection
                // return without submitting anything.
                executor.shutdownNow();
                executor = null;
            }
            // Stops the controller only if the run is still active, so a run already ended by
            // ACTION_STOP is not stopped twice.
            if (running.compareAndSet(true, false)) {
                connectivityController.stop();
            }
            serverConnection.restart(this);
            wlanDiscovery.release(this);
            // Pairs with registerReceiver in onCreate.
            unregisterReceiver(bluetoothReceiver);
            LauncherManager.getInstance().getLauncher().removeConnectionListener(connectionStateListener);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. Nothing is started then, and the service waits
        // for a real command.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        final String action = intent.getAction();

        if (action.equals(ACTION_START) || action.equals(ACTION_START_FOR_AUTO_START)) {
            // Only the first start of a run takes effect. A later start, manual or auto, returns
            // without changing autoStarted or the notification.
            if (running.compareAndSet(false, true)) {
                autoStarted.set(action.equals(ACTION_START_FOR_AUTO_START));
                synchronized (stateLock) {
                    // Called before the region check because a start sent through
                    // startForegroundService must reach startForeground even when the run is
                    // aborted right after.
                    showForegroundNotification();
                    Region region = LauncherManager.getInstance().getLauncher().getCurrentRegion();
                    // Without a region the run is undone: running goes back to false and the
                    // service stops itself.
                    if (region == null) {
                        Log.e("MySpin:WlanP2P:Conn", "Couldn't start connection, as no region was set");
                        running.set(false);
                        stopForeground(true);
                        stopSelf();
                        return START_STICKY;
                    }
                    regionName = region.getIsoCode();
                    // From here on, the controller works through this service's WlanController
                    // methods.
                    connectivityController.setWlanController(this);
                }
            }
            return START_STICKY;
        }

        // ACTION_STOP always stops the service. The auto start stop does so only while autoStarted
        // is still set, or while the service is not running. Both may come by
        // startForegroundService, so startForeground is called before stopping.
        if (((autoStarted.get() || !running.get()) && action.equals(ACTION_STOP_FOR_AUTO_START))
                || (action.equals(ACTION_STOP))) {
            // Example: a manual ACTION_START leaves autoStarted false and running true, so a later
            // ACTION_STOP_FOR_AUTO_START is ignored. After an auto start, autoStarted stays true
            // until the first CONNECTED state, so a Bluetooth disconnect before that point stops
            // the service, while one after it does not.
            synchronized (stateLock) {
                showForegroundNotification();
                connectivityController.stop();
                running.set(false);
                stopForeground(true);
                stopSelf();
            }
        } else if (action.equals(ACTION_RETRY)) {
            synchronized (stateLock) {
                // The retry is not checked against running; the controller receives it in any
                // state.
                connectivityController.retryConnection();
            }
        }

        return START_STICKY;
    }

    /**
     * Uses the same id, 116633, as updateNotification, so later updates replace this notification
     * instead of adding a second one.
     */
    private void showForegroundNotification() {
        if (useExtendedNotification) {
            // The extended variant passes the controller's state description along with the state.
            startForeground(
                    116633,
                    notificationFactory.createNotification(this,
                            connectivityController.getConnectivityState(), connectivityController.getStateDescription())
            );
        } else {
            startForeground (
                    116633,
                    notificationFactory.createNotification(this, connectivityController.getConnectivityState())
            );
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onBluetoothConnectionChanged(BluetoothEvent event, BluetoothCloseReason reason) {
        // This and the other listener callbacks below go straight to the controller without taking
        // stateLock.
        connectivityController.onBluetoothConnectionChanged(event, reason);
    }

    @Override
    public void onIviWlanStateChanged(IviState iviState) {
        connectivityController.onIviWlanStateChanged(iviState);
    }

    @Override
    public void onIviErrorNotification(IviErrorCode iviErrorCode) {
        connectivityController.onIviErrorNotification(iviErrorCode);
    }

    @Override
    public ConnectionState onPhoneWlanStateRequest() {
        return connectivityController.onPhoneWlanStateRequest();
    }

    public static String getDeviceName(Context context) {
        String deviceName = AppSettings.getInstance(context).getDeviceName();
        // Falls back to the defaultDeviceName string resource when settings hold no name.
        return deviceName == null ? context.getString(StringRes.defaultDeviceName) : deviceName;
    }

    @Override
    public void onWifiP2pConnectionClosed() {
        connectivityController.onWifiP2pConnectionClosed();
    }

    @Override
    public void onWifiP2pInitialized(String ssid) {
        connectivityController.onWifiP2pInitialized(ssid);
    }

    @Override
    public void onWifiP2pConnectionStateChanged(WifiEvent event, WifiError reason) {
        connectivityController.onWifiP2pConnectionStateChanged(event, reason);
    }


    @Override
    public void updateConnectivityState(final ConnectivityState state) {
        // Reads the field once, so an onDestroy that sets it to null between the check and submit
        // cannot cause a NullPointerException.
        ExecutorService currentExecutor = executor;
        if (currentExecutor == null) {
            return;
        }
        currentExecutor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (!running.get()) {
                        return;
                    }
                    // Listeners hear every state, including the two handled below. Delivery is
                    // posted to the main thread, so it runs only after this task releases
                    // stateLock.
                    notifyConnectivityListeners(state);

                    switch (state) {
                        case BT_CONNECTED:
                            // Bluetooth being connected starts WlanCore.
                            startWlanCore();
                            break;

                        case CONNECTED:
                            // compareAndSet lets only the first CONNECTED after an auto start open
                            // vehicle mode. Later CONNECTED states, and any CONNECTED after a
                            // manual start, open the control activity.
                            if (autoStarted.compareAndSet(true, false)) {
                                startActivityInVehicleMode();
                            } else {
                                openControlActivity();
                            }
                            break;
                    }
                    // The notification follows the connectivity state only while the launcher
                    // reports DISCONNECTED.
                    if (lastState == MySpinConnectionState.DISCONNECTED) {
                        updateNotification();
                    }
                }
            }
        });
    }

    @Override
    public void stopConnection() {
        ExecutorService currentExecutor = executor;
        if (currentExecutor == null) {
            return;
        }
        currentExecutor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (!running.get()) {
                        return;
                    }
                    // Listeners are told on the main thread after this task has released
                    // stateLock. The list is not cleared, so they are still reached after the
                    // service has stopped itself.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (stateLock) {
                                for (IBinder listener : listeners) {
                                    try {
                                        ConnectivityListener connectivityListener =
                                                ConnectivityListener.ConnectivityListenerStub.asInterface(listener);
                                        if (connectivityListener != null) {
                                            connectivityListener.onConnectionStopped();
                                        } else {
                                            Log.e("MySpin:WlanP2P:Conn",
                                                    "Couldn't inform connectivity listener");
                                        }
                                    } catch (RemoteException rex) {
                                        Log.e("MySpin:WlanP2P:Conn",
                                                "Couldn't inform connectivity listener");
                                    }
                                }
                            }
                        }
                    });
                    // running is cleared here, so the onDestroy that follows does not call
                    // connectivityController.stop() for this path.
                    running.set(false);
                    stopForeground(true);
                    stopSelf();
                }
            }
        });
    }

    @Override
    public void retryWifiConnection() {
        ExecutorService currentExecutor = executor;
        if (currentExecutor == null) {
            return;
        }
        currentExecutor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (!running.get()) {
                        return;
                    }
                    // Only informs the listeners of the retry; the service keeps running and its
                    // state is unchanged.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (stateLock) {
                                for (IBinder listener : listeners) {
                                    try {
                                        ConnectivityListener connectivityListener =
                                                ConnectivityListener.ConnectivityListenerStub.asInterface(listener);
                                        if (connectivityListener != null) {
                                            connectivityListener.onRetryWifiConnection();
                                        } else {
                                            Log.e("MySpin:WlanP2P:Conn",
                                                    "Couldn't inform connectivity listener");
                                        }
                                    } catch (RemoteException rex) {
                                        Log.e("MySpin:WlanP2P:Conn",
                                                "Couldn't inform connectivity listener");
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void notifyConnectivityListeners(final ConnectivityState state) {
        // Always posts to the main looper, so listener calls are asynchronous and run in posting
        // order, even when the caller is a binder thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    for (IBinder listener : listeners) {
                        try {
                            ConnectivityListener connectivityListener = ConnectivityListener.ConnectivityListenerStub.asInterface(listener);
                            if (connectivityListener != null) {
                                // A RemoteException from one listener is logged and the loop moves
                                // on to the next. The failing binder stays in the list.
                                connectivityListener.onConnectivityStateChanged(state);
                            } else {
                                Log.e("MySpin:WlanP2P:Conn",
                                        "Couldn't update connectivity listener");
                            }
                        } catch (RemoteException rex) {
                            Log.e("MySpin:WlanP2P:Conn",
                                    "Couldn't update connectivity listener");
                        }
                    }
                }
            }
        });
    }


    /**
     * Posts through NotificationManager with the foreground id, which replaces the content of the
     * ongoing notification without calling startForeground again.
     */
    private void updateNotification() {
        Notification notification;
        if (useExtendedNotification) {
            notification = notificationFactory.createNotification(
                    this,
                    connectivityController.getConnectivityState(),
                    connectivityController.getStateDescription());
        } else {
            notification = notificationFactory.createNotification(
                    this, connectivityController.getConnectivityState());
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager, the update is skipped.
        if (notificationManager != null) {
            notificationManager.notify(116633, notification);
        }
    }

    @Override
    public void sendStatusCode(int statusCode)
            throws AlreadyConnectedException, NotPairedException,
            ConnectionInProgressException, BluetoothDisabledException {
        // regionName is set while handling the first start intent, so it is null before any run
        // has begun.
        serverConnection.connect(regionName, statusCode);
    }

    @Override
    public void closeWifi() {
        // Wi-Fi is closed by disconnecting the Bluetooth server connection.
        serverConnection.disconnect();
    }

    @Override
    public void sendPhoneWlanState(ConnectionState state)
            throws BluetoothDisabledException, NotPairedException,
            NotConnectedException, MessageCreationException {
        serverConnection.sendState(state);
    }

    @Override
    public void sendIviRequest(ConnectionError iviError)
            throws BluetoothDisabledException, NotPairedException,
            NotConnectedException, MessageCreationException {
        serverConnection.sendError(iviError);
    }

    @Override
    public void sendPhoneState()
            throws BluetoothDisabledException, NotPairedException,
            NotConnectedException, MessageCreationException {
        // The reply arrives later through the callback and goes to onIviWlanStateResponse,
        // separate from the unsolicited onIviWlanStateChanged path.
        serverConnection.requestWifiState(new WifiStateCallback() {
            @Override
            public void onWifiState(IviState state) {
                connectivityController.onIviWlanStateResponse(state);
            }
        });
    }

    @Override
    public void requestWifiConnection(String instanceId)
            throws BluetoothDisabledException, NotPairedException,
            NotConnectedException, InvalidRequestException, MessageCreationException {
        // Each of the three connection kinds the reply can describe maps to its own controller
        // response. The PIN case reorders its values to passphrase, device, ip.
        serverConnection.requestWifiConnection(instanceId, new WifiConnectionCallback() {
            @Override
            public void onApConnection(String ssid, String authMode, String ip) {
                connectivityController.onWifiApPskConnectionResponse(ssid,authMode,ip);
            }

            @Override
            public void onP2pPbcConnection(String ip) {
                connectivityController.onWifiP2pPbcConnectionResponse(ip);
            }

            @Override
            public void onP2pPinConnection(String ip, String device, String passphrase) {
                connectivityController.onWifiP2pPinConnectionResponse(passphrase, device, ip);
            }
        });
    }

    @Override
    public IviInfo getWifiInfo() throws BluetoothDisabledException, NotPairedException, NotConnectedException {
        return serverConnection.getIviInfo();
    }

    @Override
    public void initializeWifiAdapter() {
        // This service is passed as both the context and the listener, so Wi-Fi P2P results come
        // back through the onWifiP2p methods above.
        wlanDiscovery.initialize(this, this);
    }

    @Override
    public void connectWithTimeout(String mode, int timeoutSeconds) throws WifiException {
        wlanDiscovery.connectWithTimeout(mode, null, timeoutSeconds);
    }

    @Override
    public void startP2pConnection(String deviceName, String pwd, String ip, long timeoutSeconds) throws WifiException {
        wlanDiscovery.startP2pConnection(deviceName, pwd, ip, timeoutSeconds);
    }

    @Override
    public void resetWifi() throws RetryException {
        wlanDiscovery.reset();
    }

    @Override
    public boolean hasSystemAlertWindow() {
        // Reports true when no overlay permission is needed.
        return !OverlayPermissionHelper.needsOverlayPermission(this);
    }

    @Override
    public boolean hasLocationAccess() {
        // Before Android 10 (API 29), location access is not checked and counts as present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as no location access.
        return locationManager != null && locationManager.isLocationEnabled();
    }

    @Override
    public boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        // Before Android 10 the permission check is skipped in the same way as in
        // hasLocationAccess.
        return PermissionChecker.areGranted(this, PermissionGroups.locationPermissions);
    }

    /**
     * Open the control activity
     */
    private void openControlActivity() {
        // FLAG_ACTIVITY_NEW_TASK is required when a service starts an activity.
        Intent controlActivityIntent = new Intent(this, DisconnectedMySpinServiceControlActivity.class);
        controlActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(controlActivityIntent);
    }

    /**
     * Start the control activity in vehicle mode.
     */
    private void startActivityInVehicleMode() {
        Intent intent = new Intent(this, DisconnectedMySpinServiceControlActivity.class);
        intent.putExtra("com.bosch.myspin.INTENT_EXTRA_LAUNCH_IN_VEHICLE_MODE", true);
        AppInitializer.launch(this, intent);
    }

    /**
     * Get the auto start device name from the app settings.
     * Returns the default string resource if no value is set.
     *
     * @param context any context
     */
    public static String getAutoStartDeviceName(Context context) {
        // BluetoothConnectionStateReceiver accepts a device whose name starts with this value.
        String autoStartDeviceName = AppSettings.getInstance(context).getAutoStartDeviceName();
        return autoStartDeviceName == null ? context.getString(StringRes.defaultAutoStartDeviceName) : autoStartDeviceName;
    }

    private void startWlanCore() {
        // Passes the application context, which outlives this service.
        WlanCore.getInstance().start(getApplicationContext());
    }
}
