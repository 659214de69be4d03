/*
 * Singleton that links an app to the service. init hooks the activity tracker and a broadcast
 * receiver, and connect binds the service; once bound, the SDK hands over its Messenger, flushes
 * queued calls and registers the app through selectActivity. Connection state and client data
 * arrive through AppClientStub and Messenger messages, both handled on the main thread.
 * setConnected ties them together by starting or stopping the frame capture, the connected screen
 * and the listeners. updateCapture is the single place that decides whether the selected activity
 * is captured and at what layout size, and most state changes end by calling it.
 */
package com.bosch.myspin.serversdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.bosch.myspin.keyboardlib.AppClient;
import com.bosch.myspin.keyboardlib.AudioResultCode;
import com.bosch.myspin.keyboardlib.AudioStatus;
import com.bosch.myspin.keyboardlib.AudioType;
import com.bosch.myspin.keyboardlib.CaptureFactory;
import com.bosch.myspin.keyboardlib.DisplayProxy;
import com.bosch.myspin.keyboardlib.FocusEventDispatcher;
import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;
import com.bosch.myspin.keyboardlib.MySpinServiceInterface;
import com.bosch.myspin.keyboardlib.MySpinUtils;
import com.bosch.myspin.keyboardlib.ScreenCaptureManager;
import com.bosch.myspin.keyboardlib.SwipeableOverlay;
import com.bosch.myspin.keyboardlib.ViewRegistry;
import com.bosch.myspin.serversdk.focuscontrol.FocusControlListener;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client side of the MySpinService for the app's own car screens: binds the service
 * (com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE), registers the app, follows the connection state
 * and the head unit's client data, sends the frames of the selected activity when the service asks
 * for them, and forwards focus control, audio focus and vehicle data.
 */
public final class SdkInfo {
    private static final LogCategory LOG_CATEGORY = LogCategory.SDKMain;
    /**
     * SDK version announced to the service: 2.7.0.
     */
    private static final int VERSION = 20700;

    private static SdkInfo instance;

    /**
     * Moves binder callbacks onto the main thread and is handed to CaptureFactory.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Delivers the service's messages on the main looper to ServiceMessageCallback. The same
     * messenger is registered for SDK messages and for vehicle data.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new ServiceMessageCallback()));
    /**
     * Passed with every appSelected call, as the object the service calls back on.
     */
    private final AppClient.Stub appClient = new AppClientStub();
    private final ServiceConnection serviceConnection = new SdkServiceConnection();
    private final ViewRegistry viewRegistry = new ViewRegistry();

    /**
     * Copy-on-write lists let the loops iterate while listeners are added or removed on another
     * thread, without a lock.
     */
    private final CopyOnWriteArrayList<OnSdkStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Listener> audioListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IviInfoListener> iviInfoListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<KeyboardVisibilityListener> keyboardListeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by its own monitor. It is written by the message handler, read by getVehicleData on
     * any thread and cleared on disconnect.
     */
    private final Map<Long, VehicleDataBundle> vehicleData = new HashMap<>();

    private Context context;
    /**
     * True until setEnabled(false); connect does nothing while it is false.
     */
    private boolean enabled = true;
    private boolean bound;
    /**
     * These volatile fields are written on the main thread and read from binder and caller
     * threads. Methods copy them to a local once before use so that every check sees the same
     * value.
     */
    private volatile MySpinServiceInterface service;
    private volatile boolean connected;
    private volatile Bundle clientData;
    private FocusControlListener focusControlListener;
    private boolean focusControlEnabled = true;
    /**
     * The activity whose window is captured; null means the app is in the background.
     */
    private Activity selectedActivity;
    private ScreenCaptureManager captureManager;
    private SwipeableOverlay connectedScreen;
    /**
     * Last text from message 6, kept so that a connected screen shown later starts with it.
     */
    private String connectionText;
    /**
     * Null while not connected and before the first capture; set only by updateCapture.
     */
    private volatile Point layoutSize;

    private SdkInfo() {
    }

    /**
     * Returns the single instance.
     */
    public static synchronized SdkInfo getInstance() {
        if (instance == null) {
            instance = new SdkInfo();
        }
        return instance;
    }

    /**
     * Returns the SDK version number sent to the service (major * 10000 + minor * 100 + patch).
     */
    public static int getVersion() {
        return VERSION;
    }

    /**
     * Initializes the SDK for the application: tracks its activities and receives the IVI
     * version broadcasts.
     */
    public void init(Application application) {
        // A second init is ignored, so the lifecycle callbacks and the receiver are registered
        // only once.
        if (context != null) {
            return;
        }
        context = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        IntentFilter filter = new IntentFilter("com.bosch.myspin.ACTION_IVI_VERSIONS_INFO");
        filter.addAction("com.bosch.myspin.action.ACTION_ON_MYSPIN_CONNECTED");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.bosch.myspin.action.ACTION_ON_MYSPIN_CONNECTED".equals(intent.getAction())) {
                    // The service keeps only apps registered while connected, so register again.
                    if (service != null) {
                        registerApp();
                    } else {
                        // Without a service, the bind ends in registerApp anyway, through
                        // onServiceConnected.
                        connect();
                    }
                    return;
                }
                // Any other action is the IVI version broadcast. Its extras go to every listener,
                // and an intent without extras is ignored.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (IviInfoListener listener : iviInfoListeners) {
                        listener.onIviInfoReceived(extras);
                    }
                }
            }
        }, filter);
    }

    /**
     * Enables or disables the SDK. A disabled SDK releases the service and does not connect.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling unbinds and reports a lost connection; enabling again does not reconnect until
        // connect is called.
        if (!enabled) {
            disconnect();
        }
    }

    /**
     * Returns true if the SDK was disabled, e.g. because the device is not supported.
     */
    public boolean isDeactivated() {
        return !enabled;
    }

    /**
     * Binds the MySpinService, if enabled and not yet bound.
     */
    public void connect() {
        // Also returns before init, when there is no context to bind with.
        if (!enabled || bound || context == null) {
            return;
        }
        String servicePackage = MySpinUtils.findMySpinServicePackage(context);
        Intent intent = new Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE");
        if (servicePackage == null) {
            // Null means exactly one service implements the action.
            servicePackage = context.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.packageName;
        }
        intent.setPackage(servicePackage);
        // bound follows the result of bindService, so a failed bind can be retried by a later
        // connect.
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        MySpinLogger.logDebug(LOG_CATEGORY, "SdkInfo/connect bound: " + bound);
    }

    private void disconnect() {
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
        // Runs even when not bound, so the service reference is always dropped and listeners hear
        // of a lost connection.
        onServiceLost();
    }

    /**
     * Returns true while the phone is connected to a head unit.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Registers a listener for the connection state.
     */
    public void addListener(Listener listener) {
        addStateListener(listener);
    }

    /**
     * Registers a listener for the IVI version info.
     */
    public void addListener(IviInfoListener listener) {
        // Null listeners and listeners already present are skipped.
        if (listener != null && !iviInfoListeners.contains(listener)) {
            iviInfoListeners.add(listener);
        }
    }

    /**
     * Registers a listener for audio focus changes of the head unit.
     */
    public void registerListener(Listener listener) {
        // A listener already present is not added twice.
        if (!audioListeners.contains(listener)) {
            audioListeners.add(listener);
        }
    }

    /**
     * Removes a listener set by {@link #registerListener(Listener)}.
     */
    public void unregisterListener(Listener listener) {
        audioListeners.remove(listener);
    }

    /**
     * Registers a listener for the connection state.
     */
    public void registerStateListener(OnSdkStateListener listener) {
        addStateListener(listener);
    }

    /**
     * Removes a connection state listener.
     */
    public void unregisterStateListener(OnSdkStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Registers a listener for the connection state.
     */
    public void registerConnectionStateListener(ConnectionStateListener listener) {
        addStateListener(listener);
    }

    /**
     * Registers a connection state listener; it is called at once with the current state.
     */
    public void addConnectionStateListener(ConnectionStateListener listener) {
        addStateListener(listener);
        // The immediate call runs on the caller's thread with the state at that moment.
        listener.onConnectionStateChanged(connected);
    }

    /**
     * Removes a connection state listener.
     */
    public void removeConnectionStateListener(ConnectionStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Shared by all four ways of adding a state listener; it drops null and duplicates.
     */
    private void addStateListener(OnSdkStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    /**
     * Registers a listener for the visibility of the head unit keyboard.
     */
    public void addKeyboardVisibilityListener(KeyboardVisibilityListener listener) {
        if (!keyboardListeners.contains(listener)) {
            keyboardListeners.add(listener);
        }
    }

    /**
     * Removes a keyboard visibility listener.
     */
    public void removeKeyboardVisibilityListener(KeyboardVisibilityListener listener) {
        keyboardListeners.remove(listener);
    }

    /**
     * Sets the listener that receives the focus control events instead of the default handling.
     */
    public void addFocusControlListener(FocusControlListener listener) {
        // Only one listener is held; a new one replaces the previous one, including one taken from
        // an activity.
        focusControlListener = listener;
    }

    /**
     * Removes the focus control listener; the default handling takes over again.
     */
    public void removeFocusControlListener() {
        focusControlListener = null;
    }

    /**
     * Enables or disables the default focus control handling of the selected activity's window.
     * A registered {@link FocusControlListener} receives the events either way.
     */
    public void setFocusControlEnabled(boolean enabled) {
        focusControlEnabled = enabled;
    }

    /**
     * Same as {@link #setFocusControlEnabled(boolean)}.
     */
    public void setFeatureEnabled(boolean enabled) {
        setFocusControlEnabled(enabled);
    }

    /**
     * Selects the activity to be shown on the head unit. An activity that is a
     * {@link FocusControlListener} also receives the focus control events.
     */
    public void registerActivity(Activity activity) {
        // An activity that implements FocusControlListener replaces any listener set before.
        if (activity instanceof FocusControlListener) {
            focusControlListener = (FocusControlListener) activity;
        }
        selectActivity(activity);
    }

    /**
     * Releases the activity set by {@link #registerActivity(Activity)}.
     */
    public void unregisterActivity() {
        // Reference comparison: the listener is cleared only if it is the selected activity
        // itself, so one set by addFocusControlListener stays.
        if (focusControlListener == selectedActivity) {
            focusControlListener = null;
        }
        selectActivity(null);
    }

    /**
     * Marks the app as active (foreground on the head unit) or inactive (background).
     */
    public void setActive(boolean active) {
        // True picks the activity the tracker holds at that moment; with none started, this is the
        // same as passing false.
        selectActivity(active ? ActivityTracker.getInstance().getCurrentActivity() : null);
    }

    /**
     * Shows the dialog's window on the head unit while it is showing.
     */
    public void registerDialog(Dialog dialog) {
        showDialog(dialog, null, null);
    }

    /**
     * Registers the dialog (see {@link #registerDialog(Dialog)}) and sets its show and dismiss
     * listeners, which are called after the SDK's own handling.
     */
    public void showDialog(final Dialog dialog, final DialogInterface.OnShowListener showListener,
            final DialogInterface.OnDismissListener dismissListener) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The dialog's window is captured from (0,0) like the activity's, so it gets the same size.
                Point size = layoutSize;
                // Before the first capture layoutSize is null, and the dialog keeps its own size.
                if (size != null) {
                    dialog.getWindow().setLayout(size.x, size.y);
                }
                // The decor view joins the registry shared with the capture and the touch
                // dispatch, and refreshCapture redraws at once instead of waiting for the next
                // change.
                viewRegistry.addView(dialog.getWindow().getDecorView());
                refreshCapture();
                if (showListener != null) {
                    showListener.onShow(dialogInterface);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Mirrors onShow. In both, the caller's listener runs only after the registry and
                // capture are updated.
                viewRegistry.removeView(dialog.getWindow().getDecorView());
                refreshCapture();
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialogInterface);
                }
            }
        });
    }

    /**
     * Registers an edit text for the head unit keyboard: its focus reports the keyboard visibility
     * to the {@link KeyboardVisibilityListener}s and in the broadcast
     * com.bosch.myspin.intent.event.KEYBOARD_VISIBILITY_CHANGED, and is then passed to the given
     * focus listener.
     */
    public void registerEditText(EditText editText, final View.OnFocusChangeListener focusListener) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // While not connected, focus changes only go on to the given listener.
                if (connected) {
                    for (KeyboardVisibilityListener listener : keyboardListeners) {
                        listener.onKeyboardVisibilityChanged(hasFocus);
                    }
                    view.getContext().sendBroadcast(new Intent("com.bosch.myspin.intent.event.KEYBOARD_VISIBILITY_CHANGED")
                            .putExtra("com.bosch.myspin.EXTRA_KEYBOARD_VISIBILITY", hasFocus));
                }
                if (focusListener != null) {
                    focusListener.onFocusChange(view, hasFocus);
                }
            }
        });
    }

    /**
     * Returns true if the head unit gives the focus control priority (it requires focus control).
     *
     * @throws SdkException if no head unit is connected
     */
    public boolean hasFocusPriority() throws SdkException {
        // A head unit that sends no such key counts as not requiring focus control.
        return requireClientData().getBoolean("com.bosch.myspin.clientdata.KEY_REQUIRES_FOCUS_CONTROL", false);
    }

    /**
     * Returns the screen size of the head unit.
     *
     * @throws ServerSdkException if no head unit is connected
     */
    public Point getScreenSize() throws ServerSdkException {
        // Same check as requireClientData, but it throws ServerSdkException.
        Bundle data = clientData;
        if (!connected || data == null) {
            throw new ServerSdkException("No head unit connected");
        }
        return new Point(data.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH"),
                data.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT"));
    }

    /**
     * Returns the size in pixels the car screens are laid out at while a head unit is connected (the
     * screen size times the capture's density scale), or null before a screen of it was captured.
     */
    public Point getLayoutSize() {
        return layoutSize;
    }

    /**
     * Returns the navigation state of the service: 0 navigation possible, -1 no navigation app,
     * -2 not connected.
     *
     * @throws SdkException if the service is not bound or cannot be reached
     */
    public int getNavigationCapability() throws SdkException {
        // The arguments hold nothing but the client keys that callReturnMethod adds.
        Bundle result = callReturnMethod(8, new Bundle());
        // A null result is read as -2, the same value as not connected.
        return result != null ? result.getInt("KEY_NAV_TO_STATE", -2) : -2;
    }

    /**
     * Returns true if the connected head unit is a two-wheeler.
     */
    public boolean isTwoWheeler() {
        Bundle data = clientData;
        // Read once from the volatile field so that the null check and getBoolean see the same
        // bundle.
        return connected && data != null && data.getBoolean("com.bosch.myspin.clientdata.KEY_IS_TWO_WHEELER", false);
    }

    /**
     * Asks the head unit to call the number.
     */
    public void initiatePhoneCall(String name, String phoneNumber) {
        Bundle arguments = new Bundle();
        arguments.putString("name", name);
        arguments.putString("phonenumber", phoneNumber);
        // Fire and forget: if the service is not bound yet the call is queued, and no result comes
        // back either way.
        callMethod(20, arguments);
    }

    /**
     * Starts the navigation of the head unit or its navigation app to the location.
     *
     * @return true if the navigation was started
     * @throws SdkException if the service is not bound or cannot be reached
     */
    public boolean navigateTo(Location location, String description) throws SdkException {
        Bundle arguments = new Bundle();
        arguments.putParcelable("KEY_DEST_LOCATION", location);
        arguments.putString("KEY_DEST_DESCRIPTION", description);
        // Unlike callMethod, this throws at once when the service is not bound, since a result is
        // needed.
        Bundle result = callReturnMethod(9, arguments);
        return result != null && result.getBoolean("KEY_NAV_TO_RESULT", false);
    }

    /**
     * Starts the navigation of the head unit or its navigation app to the address; the address
     * bundle holds the com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_* values.
     *
     * @return true if the navigation was started
     * @throws SdkException if the service is not bound or cannot be reached
     */
    public boolean navigateTo(Bundle address) throws SdkException {
        Bundle arguments = new Bundle();
        // The address bundle is nested unchanged under one key.
        arguments.putBundle("KEY_DEST_ADDRESS", address);
        Bundle result = callReturnMethod(16, arguments);
        return result != null && result.getBoolean("KEY_NAV_TO_RESULT", false);
    }

    /**
     * Returns true if the connected head unit handles audio focus.
     */
    public boolean isAudioFocusSupported() {
        Bundle data = clientData;
        return connected && data != null
                && data.getBoolean("com.bosch.myspin.clientdata.KEY_HAS_AUDIOHANDLING_CAPABILITY", false);
    }

    /**
     * Requests the head unit's audio focus for the given type; the answer comes through
     * {@link Listener#onAudioFocusChanged}.
     *
     * @throws SdkException if no head unit is connected
     */
    public void requestAudioFocus(AudioType audioType) throws SdkException {
        sendAudioControl(1, audioType);
    }

    /**
     * Releases the head unit's audio focus for the given type.
     *
     * @throws SdkException if no head unit is connected
     */
    public void abandonAudioFocus(AudioType audioType) throws SdkException {
        sendAudioControl(5, audioType);
    }

    private void sendAudioControl(int control, AudioType audioType) throws SdkException {
        // Used only as a connection check; the bundle itself is not needed here.
        requireClientData();
        Bundle arguments = new Bundle();
        arguments.putInt("KEY_AUDIO_CONTROL", control);
        // The type goes out as its code, the same code AudioType.fromCode turns back when message
        // 4 answers.
        arguments.putInt("KEY_AUDIO_TYPE", audioType.getCode());
        callMethod(3, arguments);
    }

    /**
     * Returns the last vehicle data received for the key.
     *
     * @throws MySpinException if not connected or no data was received for the key
     */
    public VehicleDataBundle getVehicleData(long key) throws MySpinException {
        synchronized (vehicleData) {
            // While not connected the map is ignored, so stale data is never returned;
            // setConnected(false) also empties it.
            VehicleDataBundle bundle = connected ? vehicleData.get(key) : null;
            if (bundle == null) {
                throw new MySpinException("No vehicle data for key " + key);
            }
            return bundle;
        }
    }

    private Bundle requireClientData() throws SdkException {
        Bundle data = clientData;
        if (!connected || data == null) {
            throw new SdkException("No head unit connected");
        }
        return data;
    }

    /**
     * Calls a numbered method of the service. Calls made before the service is bound wait in the
     * {@link SdkTracker} until it is.
     */
    void callMethod(int method, Bundle arguments) {
        // Read once so that a concurrent onServiceLost cannot null it between the check and the
        // call.
        MySpinServiceInterface current = service;
        if (current == null) {
            // The queue is flushed by onServiceConnected right after the service field is set.
            SdkTracker.getInstance().add(method, arguments);
            return;
        }
        try {
            current.callMethod(method, addClientKeys(arguments));
        } catch (RemoteException e) {
            // A remote failure is logged and the call is lost; the caller is not told.
            MySpinLogger.logError(LOG_CATEGORY, "SdkInfo/callMethod " + method + " failed", e);
        }
    }

    private Bundle callReturnMethod(int method, Bundle arguments) throws SdkException {
        MySpinServiceInterface current = service;
        if (current == null) {
            throw new SdkException("Service not bound");
        }
        try {
            return current.callReturnMethod(method, addClientKeys(arguments));
        } catch (RemoteException e) {
            // The RemoteException becomes an SdkException carrying its text; the exception itself
            // is not attached as a cause.
            throw new SdkException("Service call " + method + " failed: " + e);
        }
    }

    private Bundle addClientKeys(Bundle arguments) {
        // Writes the caller's package name and process id into the given bundle itself, which is
        // then returned.
        arguments.putString("com.bosch.myspin.KEY_PACKAGE_NAME", context.getPackageName());
        arguments.putInt("com.bosch.myspin.KEY_PID", Process.myPid());
        return arguments;
    }

    /**
     * Announces the activity as the app's foreground screen to the service and captures it; null
     * moves the app to the background.
     */
    void selectActivity(Activity activity) {
        // The previous activity gets its full-screen window back, since updateCapture had sized it
        // to layoutSize.
        if (selectedActivity != null && selectedActivity != activity) {
            selectedActivity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        selectedActivity = activity;
        // The registry always follows the selection, even before the service is bound, so a later
        // bind finds it ready.
        viewRegistry.setActivityView(activity != null ? activity.getWindow().getDecorView() : null);
        MySpinServiceInterface current = service;
        if (current == null) {
            return;
        }
        Bundle attributes = new Bundle();
        attributes.putInt("com.bosch.myspin.KEY_PID", Process.myPid());
        try {
            // Background goes out as task id 0 and a null class name. VERSION tells the service
            // the SDK version, e.g. 20700.
            current.appSelected(appClient, activity != null ? activity.getTaskId() : 0, context.getPackageName(),
                    activity != null ? activity.getClass().getName() : null, VERSION, attributes);
        } catch (RemoteException e) {
            MySpinLogger.logError(LOG_CATEGORY, "SdkInfo/selectActivity appSelected failed", e);
        }
        // Selecting or clearing an activity starts, resizes or stops the capture to match.
        updateCapture();
    }

    /**
     * Registers the app at the service (in the background without a selected activity) and takes
     * over the service's connection state.
     */
    private void registerApp() {
        // Re-announcing the current selection is what registers the app at a freshly bound
        // service.
        selectActivity(selectedActivity);
        MySpinServiceInterface current = service;
        try {
            // Takes over a connection the service already has when this app binds it; skipped when
            // this side already knows it is connected.
            if (current != null && current.isConnected() && !connected) {
                clientData = current.getClientData();
                setConnected(true);
            }
        } catch (RemoteException e) {
            MySpinLogger.logError(LOG_CATEGORY, "SdkInfo/registerApp", e);
        }
    }

    private void onServiceLost() {
        // Only setConnected(false) clears the client data and stops the capture, so losing the
        // service while disconnected just drops the reference.
        service = null;
        if (connected) {
            setConnected(false);
        }
    }

    private void setConnected(boolean connected) {
        // On disconnect the data is cleared before updateCapture, so the capture condition fails
        // and the capture stops. Listeners hear of the change last, after the connected screen was
        // shown or removed.
        this.connected = connected;
        if (!connected) {
            clientData = null;
            layoutSize = null;
            // Locked because getVehicleData may read the map on another thread.
            synchronized (vehicleData) {
                vehicleData.clear();
            }
        }
        updateCapture();
        if (connected) {
            showConnectedScreen();
        } else {
            removeConnectedScreen();
        }
        for (OnSdkStateListener listener : stateListeners) {
            listener.onConnectionStateChanged(connected);
        }
    }

    /**
     * Shows the connected screen of the service data on the phone over the app's activity, in a
     * window of its own that the head unit does not get, until it is swiped away.
     */
    private void showConnectedScreen() {
        // The screen is attached to whatever activity the tracker holds, not to the selected one.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        Bundle screen;
        try {
            // The configuration travels as a bundle inside the service data, and inside that
            // bundle it sits under the same key.
            screen = service.getServiceData().getBundle("com.bosch.myspin.KEY_CONNECTED_WINDOW_CONFIGURATION");
        } catch (RemoteException e) {
            MySpinLogger.logError(LOG_CATEGORY, "SdkInfo/showConnectedScreen getServiceData failed", e);
            return;
        }
        // Without a started activity or without a configuration, nothing is shown.
        if (activity == null || screen == null) {
            return;
        }
        // Without this class loader the bundle could not unparcel ConnectedScreenConfiguration.
        screen.setClassLoader(ConnectedScreenConfiguration.class.getClassLoader());
        ConnectedScreenConfiguration configuration = screen.getParcelable("com.bosch.myspin.KEY_CONNECTED_WINDOW_CONFIGURATION");
        // Made with the activity as its context, which removeConnectedScreen relies on when it
        // casts that context back to Activity.
        connectedScreen = new SwipeableOverlay(activity);
        connectedScreen.configure(configuration, connectionText, new SwipeableOverlay.SwipeCallback() {
                    @Override
                    public void onTouchedDown() {
                    }

                    @Override
                    public void onSwipedAway() {
                        removeConnectedScreen();
                    }

                    @Override
                    public void onSwipedBack() {
                    }
                }, Typeface.DEFAULT);
        if (configuration.getRemoteViews() != null) {
            // The configuration's own views, e.g. the launcher's menu, in the middle of the screen;
            // inflated without the activity's view factory, which may swap in views RemoteViews can't set.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            connectedScreen.addView(configuration.getRemoteViews().apply(activity.getApplicationContext(), connectedScreen), params);
        }
        connectedScreen.updateOrientation();
        // Default WindowManager.LayoutParams make this an application window that fills the
        // activity's screen on top of it.
        activity.getWindowManager().addView(connectedScreen, new WindowManager.LayoutParams());
    }

    private void removeConnectedScreen() {
        // A destroyed activity has already dropped the screen's window, which leaves it without parent.
        if (connectedScreen != null && connectedScreen.getParent() != null) {
            ((Activity) connectedScreen.getContext()).getWindowManager().removeView(connectedScreen);
        }
        // Cleared in every case, so a later showConnectedScreen starts fresh.
        connectedScreen = null;
    }

    /**
     * Starts, updates or stops the frame capture to match the connection, the client data and
     * the selected activity.
     */
    private void updateCapture() {
        Bundle data = clientData;
        // All five must hold; a screen width of 0, or a missing width key, counts as no screen to
        // capture.
        boolean capture = connected && data != null && data.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH") > 0
                && service != null && selectedActivity != null;
        if (!capture) {
            if (captureManager != null) {
                // Stops the frames first, then the manager. It then detaches the draw listeners
                // and gives the activity its full window back.
                captureManager.stopCapture();
                captureManager.stop();
                captureManager = null;
                viewRegistry.clearDrawListeners();
                if (selectedActivity != null) {
                    selectedActivity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
            return;
        }
        if (captureManager == null) {
            // On the first start the manager is started and given the frame attributes, and only
            // then told to capture.
            captureManager = new ScreenCaptureManager(new DisplayProxy(service),
                    new CaptureFactory((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE),
                            viewRegistry, mainHandler),
                    context.getResources().getDisplayMetrics());
            captureManager.start();
            captureManager.updateFrameAttributes(data, context.getResources().getDisplayMetrics());
            captureManager.startCapture(ScreenCaptureManager.CaptureType.Activity);
        } else if (captureManager.updateFrameAttributes(data, context.getResources().getDisplayMetrics())) {
            // New buffers are bound to their canvases only by startCapture.
            captureManager.startCapture(ScreenCaptureManager.CaptureType.Activity);
        }
        // The capture scales the frame size times the density scale to the frame, so the car's
        // screen is laid out at that size.
        float scale = ScreenCaptureManager.getDensityScale();
        // E.g. an 800x480 screen with a scale of 1.5 gives a layout size of 1200x720; the int cast
        // drops any fraction.
        layoutSize = new Point((int) (data.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH") * scale),
                (int) (data.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT") * scale));
        // Sizing the window to the layout size makes the activity lay itself out for the car
        // screen. It is reset to MATCH_PARENT when the capture stops or the selection changes.
        selectedActivity.getWindow().setLayout(layoutSize.x, layoutSize.y);
        // Redraws after every update so that the next frame shows the current layout.
        captureManager.refreshViewCapture();
    }

    /**
     * Does nothing while no capture runs, e.g. for a dialog shown while disconnected.
     */
    private void refreshCapture() {
        if (captureManager != null) {
            captureManager.refreshViewCapture();
        }
    }

    private void dispatchFocusControlEvent(MySpinFocusControlEvent event) {
        // A set listener always wins. The default dispatch into the selected window runs only when
        // no listener is set and the dispatch is enabled.
        FocusControlListener listener = focusControlListener;
        if (listener != null) {
            listener.onFocusControlEvent(event);
        } else if (focusControlEnabled && selectedActivity != null) {
            FocusEventDispatcher.dispatchFocusEvent(event, selectedActivity.getWindow().getDecorView(),
                    selectedActivity.getWindow());
        }
    }

    /**
     * Listener for the connection state and the audio focus of the head unit.
     */
    public interface Listener extends OnSdkStateListener {

        /**
         * Called when the head unit answers an audio focus request or changes the focus.
         */
        default void onAudioFocusChanged(AudioType audioType, AudioStatus status, AudioResultCode resultCode) {
        }
    }

    /**
     * Listener for the connection state.
     */
    public interface ConnectionStateListener extends OnSdkStateListener {
    }

    private class SdkServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MySpinLogger.logDebug(LOG_CATEGORY, "SdkInfo/onServiceConnected " + name);
            // service is set first so that the calls below go out directly instead of into the
            // SdkTracker queue.
            service = MySpinServiceInterface.Stub.asInterface(binder);
            Bundle messengerArguments = new Bundle();
            messengerArguments.putParcelable("com.bosch.myspin.KEY_SDK_MESSENGER", messenger);
            // Registers the messenger twice, once for SDK messages and once for vehicle data,
            // before queued calls are flushed and the app is registered.
            callMethod(1, messengerArguments);
            Bundle vehicleArguments = new Bundle();
            vehicleArguments.putParcelable("com.bosch.myspin.KEY_VEHICLE_DATA_MESSENGER", messenger);
            callMethod(4, vehicleArguments);
            SdkTracker.getInstance().flush();
            registerApp();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MySpinLogger.logWarning(LOG_CATEGORY, "SdkInfo/onServiceDisconnected " + name);
            // The binding itself is kept and bound stays true, so the platform may connect again
            // and this class runs onServiceConnected anew.
            onServiceLost();
        }
    }

    /**
     * Callbacks of the service; they may arrive on a binder thread.
     */
    private class AppClientStub extends AppClient.Stub {
        @Override
        public void onConnectionStateChanged(final boolean isConnected) {
            // Arrives on a binder thread. The change is posted to the main thread, and a state
            // equal to the current one is ignored there.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isConnected != connected) {
                        setConnected(isConnected);
                    }
                }
            });
        }

        @Override
        public void onClientData(final Bundle data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // New client data always replaces the old. The first data also marks the SDK
                    // as connected; later data only updates the capture, e.g. after a new screen
                    // size.
                    clientData = data;
                    if (!connected) {
                        setConnected(true);
                    } else {
                        updateCapture();
                    }
                }
            });
        }

        @Override
        public void onPhoneCallStateChanged(int state) {
            MySpinLogger.logDebug(LOG_CATEGORY, "SdkInfo/onPhoneCallStateChanged " + state);
        }

        @Override
        public void onFrameRequest() {
            // Runs on the binder thread without posting; the manager is read once so that a
            // concurrent stop cannot null it mid-call.
            ScreenCaptureManager manager = captureManager;
            if (manager != null) {
                manager.requestFrame();
            }
        }

        @Override
        public void onMotionEvent(final MotionEvent event) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Touches go to the view the registry returns as top; with none, the event is
                    // dropped.
                    View target = viewRegistry.getTopView();
                    if (target != null) {
                        target.dispatchTouchEvent(event);
                    }
                    // Recycled after dispatch in every case, so a receiver must not keep the
                    // event.
                    event.recycle();
                }
            });
        }

        @Override
        public void onTouchEvent(int[] type, int[] x, int[] y, int[] id, int count) {
            // Builds one MotionEvent from parallel arrays, each of which must hold at least count
            // entries; the action comes from type[0].
            long now = android.os.SystemClock.uptimeMillis();
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                properties[i] = new MotionEvent.PointerProperties();
                properties[i].id = id[i];
                properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = x[i];
                coords[i].y = y[i];
            }
            // Down time and event time are both now; meta, button, device, edge, source and flags
            // are 0, and both precisions are 1. E.g. count 2 with ids {0,1} gives one two-pointer
            // event.
            onMotionEvent(MotionEvent.obtain(now, now, type[0], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }

        @Override
        public void sendOemData(int key, byte[] data) {
            MySpinLogger.logDebug(LOG_CATEGORY, "SdkInfo/sendOemData key " + key + " (" + data.length + " bytes)");
        }
    }

    /**
     * Messages of the service: 4 audio focus, 5 focus control event, 6 connected window text,
     * 65347 vehicle data update, 65348 vehicle data filter.
     */
    private class ServiceMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Needed so that getParcelable can rebuild SDK classes such as
            // MySpinFocusControlEvent.
            data.setClassLoader(SdkInfo.class.getClassLoader());
            switch (msg.what) {
                case 4:
                    // Messages without an audio status are ignored; the other keys read as 0 when
                    // missing.
                    if (data.containsKey("KEY_AUDIO_STATUS")) {
                        AudioType audioType = AudioType.fromCode(data.getInt("KEY_AUDIO_TYPE"));
                        AudioStatus status = AudioStatus.fromValue(data.getInt("KEY_AUDIO_STATUS"));
                        AudioResultCode resultCode = AudioResultCode.fromValue(data.getInt("KEY_AUDIO_REQUEST_RESULT_CODE"));
                        for (Listener listener : audioListeners) {
                            listener.onAudioFocusChanged(audioType, status, resultCode);
                        }
                    }
                    return true;
                case 5:
                    MySpinFocusControlEvent event = data.getParcelable("KEY_FOCUS_CONTROL_EVENT");
                    if (event != null) {
                        dispatchFocusControlEvent(event);
                    }
                    return true;
                case 6:
                    // Kept even while no screen exists, and pushed into one that is showing.
                    connectionText = data.getString("com.bosch.myspin.KEY_CONNECTED_WINDOW_CONNECTION_TEXT");
                    if (connectedScreen != null) {
                        connectedScreen.setMessage(connectionText);
                    }
                    return true;
                case 65347:
                    synchronized (vehicleData) {
                        // A newer update for the same key replaces the older one and is stamped
                        // with the receive time; a message without a key is stored under 0.
                        vehicleData.put(data.getLong("com.bosch.myspin.EXTRA_VEHICLE_DATA_KEY"),
                                new VehicleDataBundle(System.currentTimeMillis(), data));
                    }
                    return true;
                default:
                    MySpinLogger.logDebug(LOG_CATEGORY, "SdkInfo/message " + msg.what + " " + data);
                    // Every message counts as handled, including unknown ones, which are only
                    // logged.
                    return true;
            }
        }
    }
}
