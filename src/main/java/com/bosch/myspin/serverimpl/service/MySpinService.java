/*
 * Runs as an Android service that owns one IVI connection session and links it to the client apps
 * that run inside it. The launcher starts it with a start intent, configures it through the init
 * binder and feeds it the whitelist. The connection manager and IviConnection report protocol
 * events back through the ConnectionContext callbacks. Registered apps get connection state,
 * client data, frame requests, touches and phone call state from it. Most callbacks re-post their
 * work onto mainHandler, so it runs in order on the main looper; touches run on a separate worker
 * handler that is created when the runtime begins. Progress is tracked by the small state machine
 * in enterState; STATE_CONNECTED is reached only after both launcher configuration and protocol
 * connection, in either order, and entering it runs onDeviceConnected.
 */
package com.bosch.myspin.serverimpl.service;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Toast;

import com.bosch.myspin.keyboardlib.AccessoryConnectionData;
import com.bosch.myspin.keyboardlib.ActiveConnection;
import com.bosch.myspin.keyboardlib.AndroidSharedMemory;
import com.bosch.myspin.keyboardlib.AndroidUtils;
import com.bosch.myspin.keyboardlib.AppAutoStartManager;
import com.bosch.myspin.keyboardlib.AppClient;
import com.bosch.myspin.keyboardlib.AppLaunchStatus;
import com.bosch.myspin.keyboardlib.AppManager;
import com.bosch.myspin.keyboardlib.AppMessenger;
import com.bosch.myspin.keyboardlib.AudioFocusManager;
import com.bosch.myspin.keyboardlib.AudioRequestType;
import com.bosch.myspin.keyboardlib.AudioResultCode;
import com.bosch.myspin.keyboardlib.AudioStatus;
import com.bosch.myspin.keyboardlib.AudioType;
import com.bosch.myspin.keyboardlib.BluetoothInfoQuery;
import com.bosch.myspin.keyboardlib.BluetoothQueryManager;
import com.bosch.myspin.keyboardlib.BluetoothQueryParameters;
import com.bosch.myspin.keyboardlib.CarDataListenerRegistration;
import com.bosch.myspin.keyboardlib.ClientId;
import com.bosch.myspin.keyboardlib.CompressionThread;
import com.bosch.myspin.keyboardlib.ConnectionContext;
import com.bosch.myspin.keyboardlib.ConnectionListener;
import com.bosch.myspin.keyboardlib.ConnectionManager;
import com.bosch.myspin.keyboardlib.DeepHmiManager;
import com.bosch.myspin.keyboardlib.FocusControl;
import com.bosch.myspin.keyboardlib.FrameProvider;
import com.bosch.myspin.keyboardlib.FrameProviderInterface;
import com.bosch.myspin.keyboardlib.FrameRateProvider;
import com.bosch.myspin.keyboardlib.HfpStateQuery;
import com.bosch.myspin.keyboardlib.IconData;
import com.bosch.myspin.keyboardlib.IviConnection;
import com.bosch.myspin.keyboardlib.IviProxy;
import com.bosch.myspin.keyboardlib.KeyboardListener;
import com.bosch.myspin.keyboardlib.MemoryFileSharedMemory;
import com.bosch.myspin.keyboardlib.MySpinInitInterface;
import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;
import com.bosch.myspin.keyboardlib.MySpinServiceInterface;
import com.bosch.myspin.keyboardlib.NavigateToHandler;
import com.bosch.myspin.keyboardlib.NetworkConnectionData;
import com.bosch.myspin.keyboardlib.OemDataManager;
import com.bosch.myspin.keyboardlib.PackageName;
import com.bosch.myspin.keyboardlib.PhoneCallMonitor;
import com.bosch.myspin.keyboardlib.RegisteredApp;
import com.bosch.myspin.keyboardlib.RemoteMethodManager;
import com.bosch.myspin.keyboardlib.RowCountCalculator;
import com.bosch.myspin.keyboardlib.ConnectionSettings;
import com.bosch.myspin.keyboardlib.SharedMemory;
import com.bosch.myspin.keyboardlib.ThreadFactory;
import com.bosch.myspin.keyboardlib.TouchTranslator;
import com.bosch.myspin.keyboardlib.UncompressedIviConnection;
import com.bosch.myspin.keyboardlib.VehicleDataManager;
import com.bosch.myspin.keyboardlib.VoiceControlListener;
import com.bosch.myspin.keyboardlib.VoiceControlManager;
import com.bosch.myspin.keyboardlib.VoiceControlResponseHandlerFactory;
import com.bosch.myspin.keyboardlib.WakeLockController;
import com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventDataClient;
import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serverimpl.whitelist.PackageManagerExtension;
import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;
import com.bosch.myspin.serversdk.ConnectionStateNames;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataListenerRegistration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * mySPIN service implementation.
 */
public class MySpinService extends Service implements ConnectionContext, MySpinServiceContext, ClientRegistry,
        AppLifecycleListener, AppEventBridge.Callback, RemoteExceptionListener {

    /** Connection states. */
    private static final int STATE_IDLE = 0;
    /**
     * STATE_CONNECTING is entered from onStartCommand once connection data is set. From it the
     * service moves to STATE_SERVICE_STARTED when the launcher has configured it, or to
     * STATE_PROTOCOL_CONNECTED when the protocol is up. Whichever of those two comes second turns
     * into STATE_CONNECTED instead.
     */
    private static final int STATE_CONNECTING = 2;
    /**
     * STATE_CONNECTED is the only state whose entry runs onDeviceConnected. onWhitelistRequest
     * also checks for it before it sends the whitelist to the IVI.
     */
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_PROTOCOL_CONNECTED = 4;
    private static final int STATE_SERVICE_STARTED = 5;

    /** {@inheritDoc} */
    @Override
    public ClientId createClientId(int callingUid, int callingPid) {
        // Maps the binder caller's uid to its package names. A shared uid yields several names and
        // only the first is used, so two packages that share a uid get the same ClientId for the
        // same pid.
        String[] packageNames = getPackageManager().getPackagesForUid(callingUid);
        if (packageNames == null || packageNames.length < 1) {
            MySpinLogger.logError(logCategory,
                    "MySpinService/getClientId not able to get package name of the callingUid " + callingUid);
            // Throws rather than returning null, so a ClientId always holds a package. In
            // appSelected the posted runnable catches this as a RuntimeException and logs it.
            throw new IllegalArgumentException(
                    "Cannot create clientId if uid is not valid");
        }

        if (packageNames.length > 1) {
            MySpinLogger.logWarning(logCategory,
                    "MySpinService/getClientId callingUid " + callingUid
                            + " is a shared uid, more than 1 package found.");
        }
        // Only the pid tells two processes of one package apart. The vehicle data stubs always
        // pass 0, so every registration from one uid maps onto the same id.
        return new ClientId(packageNames[0], callingPid);
    }

    /** The category for {@link MySpinLogger} messages. */
    private static final LogCategory logCategory = LogCategory.MySpinService;

    /**
     * <code>true</code> if the connection with mySPIN device is available, <code>false</code> otherwise.
     */
    private boolean connected;
    /** The launcher has configured the service; a connection found later needs no second call. */
    private boolean launcherConfigured;

    /**
     * Version info last reported by the IVI through onIviVersionInfo. It is broadcast again when a
     * client registers or resumes, and it is set back to null on disconnect.
     */
    private Bundle iviInfo;
    /**
     * Last state reported to onPhoneCallStatusChanged. It is boxed so that null means no state has
     * been seen since the last disconnect; forwardPhoneCallState sends it to apps that register or
     * resume later.
     */
    private Integer phoneCallState;

    /** Connection state variable. */
    private static volatile int connectionState = STATE_IDLE;
    /**
     * Set from EXTRA_OEM_DATA_APP in startMySpinService. isAppOemDataAuthorized matches it against
     * a package, and the package must also be on the whitelist.
     */
    private String oemDataAppPackage;
    /**
     * Read from the start bundle and passed on to DeepHmiManager when the IVI asks to start an
     * app.
     */
    private String htmlContainerClassName;

    /**
     * Flag indicating if the disconnect was initiated by the user.
     */
    private boolean disconnectedByUser;

    /** List of whitelisted apps. */
    private final List<PackageInfo> whitelistedApps = new ArrayList<PackageInfo>();
    /**
     * Resolves launch intents for whitelisted packages, virtual apps and HTML container apps. The
     * phone call listener uses it and getPackageManagerExtension exposes it.
     */
    private PackageManagerExtension whitelistManager;
    /**
     * Holds the auto-start app intent and its condition from startMySpinService. startLauncher
     * asks it whether that app should be launched instead of the stored launcher intent, and it is
     * told about each disconnect.
     */
    private AppAutoStartManager launchIntentHelper;
    /**
     * Built in onCreate from the feature managers. It dispatches callMethod and callReturnMethod
     * requests from client apps, delivers messages to clients, and is told when a client
     * unregisters.
     */
    private RemoteMethodManager launcherRouter;

    /**
     * The registry of apps, which are registered for using in the mySPIN.
     */
    private final AppManager clientRegistry = new AppManager();

    /** Controller of the system wake lock. */
    private WakeLockController wakeLockController;

    /** Optional toast message shown when a connection is started. */
    private String toastMessage;

    /** Worker thread for touch event handling. */
    private CompressionThread touchWorkerThread;

    /**
     * Handler for proceeding and forwarding touches to mySPIN clients. If the mySPIN client supports MotionEvents the
     * service uses MotionEvent directly, otherwise it uses touch events. All the calls relevant to this handler
     * will be done in worker thread.
     */
    private Handler touchHandler;

    /** Handler for proceeding mySPIN main thread requests. */
    Handler mainHandler;

    /**
     * Handler for the navigation interface.
     */
    private NavigateToHandler navigationFeature;

    /**
     * Listener forwarding voice control requests to the IVI.
     */
    private final VoiceControlListener softKeyListener = new VoiceControlListener() {

        @Override
        public void onVoiceControlRequest(int constraint) {
            // The IVI connection is looked up through ConnectionListener on every call instead of
            // being cached, so the request goes to whichever connection the singleton holds at
            // that moment. The other proxies in this class work the same way.
            ConnectionListener.getInstance().getIviConnection().sendVoiceControlRequest(constraint);
        }

        @Override
        public void onVoiceControlResign(int constraint) {
            ConnectionListener.getInstance().getIviConnection().sendVoiceControlResign(constraint);
        }
    };

    /** Handler for the voice control responses. */
    private KeyboardListener voiceControlHandler;

    /**
     * The manager for the vehicle data.
     */
    VehicleDataManager vehicleDataFeature;

    /**
     * The AudioFocusManager built in onCreate with the ConnectionListener singleton. It takes IVI
     * audio responses and type requests, audio requests on behalf of older resumed clients, and
     * connect, disconnect and unregister notices.
     */
    AudioFocusManager appRegistry;

    /**
     * Created in onCreate with softKeyListener as its way out to the IVI. It also serves as the
     * pointer listener of whichever voice control handler onStartCommand creates, and its binder
     * is returned for the voice control bind action.
     */
    private VoiceControlManager voiceControlFeature;
    /**
     * Added as a voice control listener in onCreate. It forwards display requests through
     * focusListener, tracks resumed and paused apps, and is reset on disconnect.
     */
    private FocusControl focusControl;
    private final FocusControl.Listener focusListener = new FocusControl.Listener() {
        @Override
        public void onDisplayRequestChanged(boolean displayRequested) {
            ConnectionListener.getInstance().getIviConnection().sendDisplayRequest(displayRequested);
        }
    };

    /**
     * Gets inputListener to reach the IVI, this service for authorization checks and client
     * messages, the client registry and the error handler. Incoming IVI OEM data goes to it
     * through onOemData.
     */
    OemDataManager oemDataFeature;
    /**
     * Gives OemDataManager a narrow path to start, stop and send OEM data without handing it the
     * IviConnection itself.
     */
    private final IviProxy inputListener = new IviProxy() {
        @Override
        public void sendStartStopOemData(boolean started) {
            ConnectionListener.getInstance().getIviConnection().sendStartStopOemData(started);
        }

        @Override
        public void sendOemData(int dataId, byte[] data) {
            ConnectionListener.getInstance().getIviConnection().sendOemData(dataId, data);
        }
    };

    /** Calculates the row count for the service data. */
    private final RowCountCalculator rowCountCalculator = new RowCountCalculator();

    /**
     * The virtual display frame sender.
     */
    private FrameProvider frameSender;

    /** The current SharedMem implementation */
    private SharedMemory sharedMemory;

    /** Bridge for app events. */
    AppEventBridge appEventBridge;

    /** Client for the analytics events. */
    AnalyticsEventDataClient analyticsClient;

    /**
     * Same uid-to-package lookup as createClientId, but without a pid. It backs checkClient, the
     * init binder's own-package checks and getServiceData's vehicle data filter.
     */
    public PackageName createAppId(int callingUid) {
        String[] packageNames = this.getPackageManager().getPackagesForUid(callingUid);
        if (packageNames == null || packageNames.length < 1) {
            MySpinLogger.logError(logCategory,
                    "MySpinService/setVehicleDataMessenger not able to get package name of the callingUid " + callingUid);
            throw new IllegalArgumentException(
                    "Cannot create appId if uid is not valid");
        }

        if (packageNames.length > 1) {
            MySpinLogger.logWarning(logCategory,
                    "MySpinService/setVehicleDataMessenger" +
                            "callingUid " + callingUid
                            + " is a shared uid, more than 1 package found.");
        }
        return new PackageName(packageNames[0]);
    }

    /**
     * Returns <code>true</code> if there is no foreground app or the foreground app is not the given client.
     */
    @Override
    public boolean isClientInBackground(ClientId clientId) {
        // A null foreground app makes every client count as background, for example before any app
        // was selected or after clearApps on disconnect.
        return clientRegistry.getForegroundApp() == null
                || !clientRegistry.getForegroundApp().getClientId().equals(clientId);
    }

    @Override
    public void handleVoiceSessionStatus(int sessionState, int sessionConstraint) {
        MySpinLogger.logDebug(LogCategory.VoiceControl,
                "MySpinService/handleVoiceSessionStatus voiceControlSessionState: " + sessionState
                        + " voiceControlSessionConstraint: " + sessionConstraint);
        // The field is read once, so the null check and the call use the same handler even if
        // onStartCommand replaces it in between.
        KeyboardListener handler = voiceControlHandler;
        if (handler != null) {
            handler.onPointerDown(sessionState, sessionConstraint);
        } else {
            // voiceControlHandler is only assigned in the start branch of onStartCommand, so IVI
            // voice reports that arrive before that branch ran end up here.
            MySpinLogger.logWarning(LogCategory.VoiceControl,
                    "MySpinService/handleVoiceSessionStatus not delivered - incorrect flow");
        }
    }

    @Override
    public void handleVoiceSupportInfo(int supportState, int supportConstraint) {
        MySpinLogger.logDebug(LogCategory.VoiceControl,
                "MySpinService/handleVoiceSupportInfo voiceControlSupportState: " + supportState
                        + " voiceControlSupportConstraint: " + supportConstraint);
        KeyboardListener handler = voiceControlHandler;
        if (handler != null) {
            handler.onPointerUp(supportState, supportConstraint);
        } else {
            MySpinLogger.logWarning(LogCategory.VoiceControl,
                    "MySpinService/handleVoiceSupportInfo not delivered - incorrect flow");
        }
    }

    /** Touch coordinates translator. */
    private TouchTranslator touchTranslator;

    private ConnectionManager connector;

    /** Monitor for phone call states and initiated phone calls by mySPIN environment. */
    PhoneCallMonitor phoneCallMonitor;

    /**
     * Listener for the DIAL intent that can be sent by other apps running inside mySPIN to start a call via mySPIN
     * device.
     */
    private final BroadcastReceiver dialReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver filter from onCreate already limits the action. The extras are passed
            // as they are to onInitiatePhoneCallRequest, which drops them unless the service is
            // connected and both "name" and "phonenumber" are present.
            if (intent != null
                    && "com.bosch.myspin.intent.action.DIAL".equals(intent.getAction())) {
                MySpinLogger.logDebug(logCategory, "MySpinService/receive ACTION_DIAL");
                onInitiatePhoneCallRequest(intent.getExtras());
            }
        }
    };

    private final PhoneCallMonitor.Listener phoneCallListener = new PhoneCallMonitor.Listener() {
        @Override
        public void onPhoneCallInitialized() {
            // no need to handle this event
        }

        @Override
        public void onPhoneCallAccepted() {
            // Without an active connection there is no stored launcher intent to fall back on, so
            // nothing is restarted after the call.
            if (connector.getActiveConnection() != null) {
                MySpinLogger.logDebug(logCategory, "MySpinService/onPhoneCallAccepted()");
                final Intent launchIntent;
                Intent oldIntent = connector.getActiveConnection().getLauncherIntent();
                oldIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Marks the launch as not started by the runtime state, the same value a HOME key
                // press uses through startLauncher(false).
                oldIntent.putExtra("com.bosch.myspin.EXTRA_IS_INITIATED_BY_RUNTIME_STATE", false);
                PackageName previousApp = clientRegistry.getForegroundPackage();
                final Intent newIntent;
                // Picks what to bring back after the call. A foreground package other than this
                // one gets its launch intent from whitelistManager, falling back to the launcher
                // intent if it has none. An entry of this package that is a virtual app or an HTML
                // container app gets the matching intent. Anything else, including no foreground
                // app, uses the launcher intent.
                if (previousApp != null && !previousApp.getPackageName().equals(getPackageName())) {
                    newIntent = whitelistManager.getMySpinLaunchIntentForPackage(previousApp.getPackageName());
                    if (newIntent != null) {
                        MySpinLogger.logDebug(logCategory, "MySpinService/onPhoneCallAccepted Launch intent for previous package id found: " + newIntent);
                        launchIntent = newIntent;
                    } else {
                        launchIntent = oldIntent;
                    }
                } else if (previousApp != null && previousApp.isVirtualApp()) {
                    MySpinLogger.logDebug(logCategory, "MySpinService/onPhoneCallAccepted previous app is a virtual app");
                    launchIntent = whitelistManager.getLaunchIntentForActivity(previousApp.getVirtualAppClassName());
                } else if (previousApp != null && previousApp.isHtmlContainerApp()) {
                    MySpinLogger.logDebug(logCategory, "MySpinService/onPhoneCallAccepted previous app is a html container app");
                    launchIntent = whitelistManager.getHtmlContainerAppIntent(previousApp.getHtmlContainerAppClassName(), previousApp.getPackageName());
                } else {
                    launchIntent = oldIntent;
                }
                // Waits one second and checks again when the runnable runs: if some app has come
                // to the foreground meanwhile, the chosen intent is dropped. startActivity here is
                // the overridden one, so it also takes the wake lock.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (clientRegistry.getForegroundApp() == null) {
                            // we do not have running activity in the mySPIN
                            MySpinLogger.logDebug(logCategory, "MySpinService/onPhoneCallAccepted startActivity " + launchIntent);
                            startActivity(launchIntent);
                        } else {
                            // some other activity is already running here, no need to force the home activity
                            MySpinLogger.logDebug(logCategory, "MySpinService/onPhoneCallAccepted not required, mySPIN app is in foreground");
                        }
                    }
                }, 1000);
            }
        }
    };

    /** Manager for connection to smartphone bluetooth stack. */
    private BluetoothQueryManager bluetoothInfoQuerier;
    /** A helper data manager to catch remote exceptions during app communications and handle them properly. */
    private ClientDisconnectHandler clientErrorHandler;
    /** List of keyboards allowed while mySPIN lifetime */
    private ArrayList<String> allowedKeyboards;
    /** The focus color for keyboards, if provided */
    private Integer keyboardFocusColor;
    /** Connected screen configuration */
    private ConnectedScreenConfiguration connectedScreenConfiguration;
    /** Connection text for connected screen window */
    private String connectionText;

    /**
     * Set to a ServiceStub in onCreate and returned by onBind for ACTION_BIND_MYSPIN_SERVICE.
     */
    private IBinder mainBinder;

    /**
     * Returned by onBind for ACTION_BIND_VEHICLEDATA_REGISTRATION. The V130 stub and the car data
     * stub below differ from it only in the MessengerVersion they register with and in their log
     * text.
     */
    private final VehicleDataListenerRegistration.VehicleDataListenerRegistrationStub vehicleDataBinderV120 = new VehicleDataListenerRegistration.VehicleDataListenerRegistrationStub() {
        @Override
        public void registerListener(IBinder binder) {
            // getCallingUid gives the remote caller only while this thread is inside the binder
            // transaction, so it is read first, before any other work.
            final int callingUid = getCallingUid();

            // Only registration needs the whitelist check; unregistering does not. A rejected
            // caller is only logged and its binder is never stored.
            if (!checkClient(callingUid)) {
                MySpinLogger.logError(logCategory,
                        "MySpinService/setVehicleDataMessenger/App with uid = " + callingUid
                                + " is not on the whitelist.");
                return;
            }
            MySpinLogger.logDebug(logCategory, "MySpinService/setVehicleDataMessenger V120 uid: " + callingUid);
            // The ClientId uses pid 0, so every registration from one package shares one id, and
            // unregistering builds the same id again.
            vehicleDataFeature.addVehicleDataHandler(VehicleDataManager.MessengerVersion.MESSENGER_V120,
                    new AppMessenger(createClientId(callingUid, 0), binder));
        }

        @Override
        public void unregisterListener(IBinder binder) {
            final int callingUid = getCallingUid();

            MySpinLogger.logDebug(logCategory, "MySpinService/removeVehicleDataMessenger V120 uid: " + callingUid);
            // Removal is keyed by the ClientId built from the uid. The binder argument is not used
            // for it.
            vehicleDataFeature.removeVehicleDataBinder(createClientId(callingUid, 0));
        }
    };

    private final VehicleDataListenerRegistration.VehicleDataListenerRegistrationStub vehicleDataBinderV130 = new VehicleDataListenerRegistration.VehicleDataListenerRegistrationStub() {
        @Override
        public void registerListener(IBinder binder) {
            final int callingUid = getCallingUid();

            if (!checkClient(callingUid)) {
                MySpinLogger.logError(logCategory,
                        "MySpinService/setVehicleDataMessenger/App with uid = " + callingUid
                                + " is not on the whitelist.");
                return;
            }
            MySpinLogger.logDebug(logCategory, "MySpinService/setVehicleDataMessenger V130 uid: " + callingUid);
            vehicleDataFeature.addVehicleDataHandler(VehicleDataManager.MessengerVersion.MESSENGER_V130,
                    new AppMessenger(createClientId(callingUid, 0), binder));
        }

        @Override
        public void unregisterListener(IBinder binder) {
            final int callingUid = getCallingUid();

            MySpinLogger.logDebug(logCategory, "MySpinService/removeVehicleDataMessenger V130 uid: " + callingUid);
            vehicleDataFeature.removeVehicleDataBinder(createClientId(callingUid, 0));
        }
    };

    /**
     * Returned for ACTION_BIND_ELISTENER_REGISTRATION. It registers listeners as MESSENGER_V110
     * and otherwise does the same whitelist check and builds the same pid-0 ClientId as the other
     * two registration stubs.
     */
    private final CarDataListenerRegistration.Stub elistenerBinder = new CarDataListenerRegistration.Stub() {

        @Override
        public void registerOnCarDataChangeListener(IBinder binder) {
            final int callingUid = getCallingUid();

            if (!checkClient(callingUid)) {
                MySpinLogger.logError(logCategory,
                        "MySpinService/registerOnCarDataChangeListener/App with uid = " + callingUid
                                + " is not on the whitelist.");
                return;
            }

            MySpinLogger.logDebug(logCategory, "MySpinService/registerOnCarDataChangeListener V110 uid: " + callingUid);
            vehicleDataFeature.addVehicleDataHandler(VehicleDataManager.MessengerVersion.MESSENGER_V110,
                    new AppMessenger(createClientId(callingUid, 0), binder));
        }

        @Override
        public void unregisterOnCarDataChangeListener(IBinder binder) {
            final int callingUid = getCallingUid();

            MySpinLogger.logDebug(logCategory, "MySpinService/unregisterOnCarDataChangeListener V110 uid: " + callingUid);
            vehicleDataFeature.removeVehicleDataBinder(createClientId(callingUid, 0));
        }
    };

    /**
     * A binder for the initiating the service, will be returned by {@link #onBind(Intent)}.
     */
    private final MySpinInitInterface.Stub initBinder = new MySpinInitInterface.Stub() {

        // Stores both values for later. getServiceData publishes the configuration,
        // forwardConnectionText broadcasts the text, and deinitializeService clears both.
        @Override
        public void configureConnectedScreen(final ConnectedScreenConfiguration screenConfiguration, final String connectionText) {
            MySpinLogger.logDebug(LogCategory.ConnLifecycle, "MySpinService/configureConnectedScreen with configuration, received:  "
                    + screenConfiguration + " and with connection text: " + connectionText);
            connectedScreenConfiguration = screenConfiguration;
            MySpinService.this.connectionText = connectionText;
        }

        @Override
        public void startMySpinService(final Bundle startMySpinServiceData) {
            // Only this service's own package may start the session. Any other caller makes the
            // service leave the foreground and stop itself.
            PackageName appIdObject = createAppId(getCallingUid());

            if (appIdObject.getPackageName().equals(getPackageName())) {
                MySpinLogger.logDebug(LogCategory.ConnLifecycle,
                        "MySpinService/startMySpinService, Own package name: " + getPackageName()
                        + " calling package name: " + appIdObject);

                // The class loader is set before any getter unparcels the bundle, so Parcelable
                // values built from this app's classes can be read. It is reset to null after the
                // last read below.
                startMySpinServiceData.setClassLoader(PackageInfo.class.getClassLoader());
                // This added entry stays in the bundle that the posted runnable below passes to
                // connector.configure.
                startMySpinServiceData.putString("com.bosch.myspin.EXTRA_ESTABLISH_MYSPIN_CONNECTION",
                        "com.bosch.myspin.ACTION_ESTABLISH_MYSPIN_CONNECTION");
                // Null when the extra is missing; getServiceData passes on whatever is stored
                // here.
                allowedKeyboards = startMySpinServiceData
                        .getStringArrayList("com.bosch.myspin.EXTRA_ALLOWED_KEYBOARDS");
                // containsKey is checked because getInt returns 0 for a missing key, which could
                // not be told apart from a real color. Without the key, keyboardFocusColor stays
                // null and getServiceData leaves it out.
                if(startMySpinServiceData.containsKey("com.bosch.myspin.EXTRA_KEYBOARD_FOCUS_COLOR")){
                    keyboardFocusColor = startMySpinServiceData.getInt("com.bosch.myspin.EXTRA_KEYBOARD_FOCUS_COLOR");
                }
                wakeLockController.configure(startMySpinServiceData);
                // When no condition extra is given, getInt supplies 0 as the condition.
                launchIntentHelper.setAutoStartApp((Intent) startMySpinServiceData .getParcelable("com.bosch.myspin.EXTRA_AUTO_START_APP"),
                        startMySpinServiceData.getInt("com.bosch.myspin.EXTRA_AUTO_START_APP_CONDITION"));
                htmlContainerClassName = startMySpinServiceData.getString("com.bosch.myspin.EXTRA_HTML_CONTAINER_CLASS_NAME");
                oemDataAppPackage = startMySpinServiceData.getString("com.bosch.myspin.EXTRA_OEM_DATA_APP");
                // Embedded navigation stays enabled unless the extra is present and true.
                navigationFeature.setEmbeddedNavDisabled(startMySpinServiceData.getBoolean("com.bosch.myspin.EXTRA_DISABLE_EMBEDDED_NAVIGATION", false));
                MySpinLogger.logDebug(logCategory,
                        "MySpinService/startMySpinService, "
                                + String.format("Whitelisted apps: %s", whitelistedApps));

                startMySpinServiceData.setClassLoader(null);

                // The analytics client is created once and kept across sessions, but start() is
                // called on every accepted start request.
                if (analyticsClient == null) {
                    MySpinLogger.logInfo(logCategory, "MySpinService/startMySpinService, Initializing AnalyticsEventDataClient");
                    analyticsClient = new AnalyticsEventDataClient(getApplicationContext());
                }
                analyticsClient.start();

                vehicleDataFeature.setWhiteList(whitelistedApps);

                MySpinLogger.logInfo(logCategory,
                        "MySpinService/startMySpinService, "
                                + String.format("Everything fine, Launcher is ready. Current state: [%s]",
                                ConnectionStateNames.getName(connectionState)));

                // The configuration and state change run on the main looper. launcherConfigured is
                // set before enterState, so a later entry into STATE_CONNECTING can move straight
                // on to STATE_SERVICE_STARTED. enterState turns CONNECTING into SERVICE_STARTED
                // and PROTOCOL_CONNECTED into CONNECTED; from IDLE it changes nothing.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connector.configure(startMySpinServiceData);
                        launcherConfigured = true;
                        enterState(STATE_SERVICE_STARTED);
                    }
                });
            } else {
                MySpinLogger.logWarning(LogCategory.ConnLifecycle, "MySpinService/Illegal access, stopping!");
                // stopForeground(true) also removes the notification before stopSelf ends the
                // service.
                stopForeground(true);
                stopSelf();
            }
        }

        @Override
        public void stopMySpinService() {
            final int uid = getCallingUid();

            PackageName appIdObject = createAppId(uid);

            // Calls from other packages are ignored without a log. The teardown is left to the IVI
            // connection's disconnect, posted to the main looper with false, whereas
            // onDisconnectRequest and the stop intent pass true.
            if (appIdObject.getPackageName().equals(getPackageName())) {
                MySpinLogger.logInfo(LogCategory.ConnLifecycle,
                        "MySpinService/stopMySpinService mySPIN.Service.");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionListener.getInstance().getIviConnection().disconnect(false);
                    }
                });
            }
        }

        @Override
        public void addWhitelistedApps(List<PackageInfo> whitelistedApps) {
            MySpinLogger.logDebug(LogCategory.ConnLifecycle, "MySpinService/addWhitelistedApps");
            PackageName appIdObject = createAppId(getCallingUid());

            // Only the own package may change the whitelist; other callers are logged and ignored.
            if (!appIdObject.getPackageName().equals(getPackageName())) {
                MySpinLogger.logWarning(LogCategory.ConnLifecycle,
                        "MySpinService/addWhitelistedApps ignored, calling package name: " + appIdObject);
                return;
            }
            // The launcher sends its whole list on every refresh: a sent entry replaces the one of the same id.
            MySpinService.this.whitelistedApps.removeAll(whitelistedApps);
            // Entries that are not in the sent list stay in place. Only deinitializeService
            // empties the list.
            MySpinService.this.whitelistedApps.addAll(whitelistedApps);

            MySpinLogger.logDebug(LogCategory.ConnLifecycle,
                    "MySpinService/addWhitelistedApps"
                            + ", received: " + whitelistedApps.size()
                            + " object, " + "current whitelist apps count: "
                            + MySpinService.this.whitelistedApps.size());
        }
    };

    /**
     * Delivers one batch of touches to the current foreground app only, and drops the batch if
     * there is none. onTouchEvent also hands it to touchTranslator.translate as its listener.
     */
    private final TouchTranslator.Listener touchInjectionListener = new TouchTranslator.Listener() {
        @Override
        public void handleTouches(long time, int[] type, int[] x, int[] y, int[] uniqueId, int touches) {
            final RegisteredApp activeClient = clientRegistry.getForegroundApp();
            if (activeClient != null) {
                try {
                    // Clients with SDK version 131 or higher get one MotionEvent per touch. Older
                    // clients get the array-based onTouchEvent, one call per touch, and a touch is
                    // skipped whenever createTouchEvent returns null.
                    if (activeClient.getSdkVersion() >= 131) {
                        for (int i = 0; i < touches; i++) {
                            MotionEvent event = touchTranslator.createMotionEvent(time, type[i], x[i], y[i], uniqueId[i]);
                            activeClient.getClient().onMotionEvent(event);
                        }
                    } else {
                        for (int i = 0; i < touches; i++) {
                            TouchTranslator.TouchEvent touchInjectionEvent = touchTranslator.createTouchEvent(type[i], x[i], y[i], uniqueId[i]);
                            if (touchInjectionEvent != null) {
                                // The count argument is the length of the event's own uniqueId
                                // array, not the touches count of the loop.
                                activeClient.getClient().onTouchEvent(touchInjectionEvent.type, touchInjectionEvent.x, touchInjectionEvent.y, touchInjectionEvent.uniqueId, touchInjectionEvent.uniqueId.length);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    // A failed binder call ends the whole batch, so the remaining touches are not
                    // delivered. The client is reported to clientErrorHandler, whose listener is
                    // this service, set in onCreate.
                    MySpinLogger.logError(logCategory, "TouchHandler//onTouchEvent RemoteException: ", e);
                    clientErrorHandler.onRemoteException(activeClient.getClientId());
                }
            } else {
                MySpinLogger.logWarning(LogCategory.TouchInjection, "TouchHandler/handleTouches no active foreground app");
            }
        }
    };

    /**
     * Binder returned for ACTION_BIND_MYSPIN_SERVICE. Client apps use it to announce their
     * foreground activity, read client and service data, hand over frames through shared memory
     * and call into the feature managers.
     */
    private class ServiceStub extends MySpinServiceInterface.Stub {

        @Override
        public synchronized void appSelected(final AppClient client,
                final int activityId,
                final String packageName,
                final String activityName,
                final int remoteSdkVersion,
                final Bundle requestedApiVersions) {
            // Uid and pid are captured on the binder thread, because getCallingUid no longer gives
            // the remote caller once the work has been posted to the main looper.
            final int callingUid = getCallingUid();

            // The pid comes from the caller's own bundle, not from Binder. A null bundle or a
            // missing key gives 0.
            final int callingPid = requestedApiVersions == null ? 0 : requestedApiVersions
                    .getInt("com.bosch.myspin.KEY_PID", 0); // Reading caller Pid directly for further usages
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        appSelectedImpl(client, activityId, packageName, activityName, remoteSdkVersion, requestedApiVersions, callingUid, callingPid);
                    } catch (RuntimeException error) {
                        // Catches RuntimeExceptions such as the IllegalArgumentException from
                        // createClientId, so they are logged rather than thrown on the main
                        // looper.
                        MySpinLogger.logError(logCategory, "MySpinService/mainThreadHandler/ ", error);
                    }
                }
            });
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transaction code of the shared memory manager
            if (code == 4097) {
                MySpinLogger.logDebug(logCategory, "MySpinService/onTransact: code == SharedMemoryManager.SHARED_MEM_TRANSACTION_CODE");
                // This raw transaction is answered before the AIDL dispatch, so it never reaches
                // the generated stub; every other code goes through super.
                sharedMemory.handleTransaction(data, reply);
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public void onFrameAvailable(final int sourceId, int userId, final int dataLength) {
            // Posted to the main looper. If the shared memory is not created or no app is in the
            // foreground when the runnable runs, the frame notice is dropped.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sharedMemory.isCreated() && clientRegistry.getForegroundApp() != null) {
                        // The shared buffer and dataLength go to frameSender, and the last
                        // argument is true only for foreground clients whose SDK version is below
                        // 20000.
                        frameSender.addFrame(sourceId, sharedMemory.getMemory(), dataLength, clientRegistry.getForegroundApp().getSdkVersion() < 20000);
                    }
                }
            });
        }

        @Override
        public Bundle getClientData() {
            // Returns an empty Bundle rather than null when not connected or when the IVI has no
            // client data, so callers can always read from the result.
            if (connected) {
                Bundle clientData = ConnectionListener.getInstance().getIviConnection().getClientData();
                if (clientData != null) {
                    return clientData;
                }
            }
            return new Bundle();
        }

        @Override
        public Bundle getServiceData() {
            // Built fresh on each call from the values stored by startMySpinService: keyboards, an
            // optional focus color, wake lock settings, the caller's vehicle data filter, the row
            // count while connected, the launcher SDK version and the connected screen
            // configuration.
            PackageName appIdObject = createAppId(getCallingUid());

            Bundle serviceData = new Bundle();
            serviceData.putStringArrayList("com.bosch.myspin.EXTRA_ALLOWED_KEYBOARDS", allowedKeyboards);
            if (keyboardFocusColor != null) {
                serviceData.putInt("com.bosch.myspin.EXTRA_KEYBOARD_FOCUS_COLOR", keyboardFocusColor);
            }
            serviceData.putAll(wakeLockController.getServiceData());
            serviceData.putBundle("com.bosch.myspin.KEY_VEHICLE_DATA_FILTER", vehicleDataFeature.prepareVehicleDataFilterBundle(appIdObject));

            // Adds rows count to the service data
            if (isConnected()) {
                // The row count is derived from the current IVI client data and added only while
                // connected, so callers must treat this key as optional.
                serviceData.putInt("com.bosch.myspin.clientdata.EXTRA_ROW_COUNT",
                        rowCountCalculator.calculateRowCount(ConnectionListener.getInstance().getIviConnection().getClientData()));
            }
            serviceData.putInt("com.bosch.myspin.EXTRA_LAUNCHER_SDK_VERSION", SdkInfo.getVersion());
            if (connectedScreenConfiguration != null) {
                // The configuration is wrapped in a Bundle of its own under the same key that the
                // outer bundle uses for it.
                Bundle connectedScreenBundle = new Bundle();
                connectedScreenBundle.putParcelable("com.bosch.myspin.KEY_CONNECTED_WINDOW_CONFIGURATION", connectedScreenConfiguration);
                serviceData.putBundle("com.bosch.myspin.KEY_CONNECTED_WINDOW_CONFIGURATION", connectedScreenBundle);
            }
            return serviceData;
        }

        @Override
        public void callMethod(final int methodName, final Bundle methodArguments) {
            // Requests without KEY_PACKAGE_NAME are dropped on the binder thread, before any
            // hand-off to the main looper.
            if (!methodArguments.containsKey("com.bosch.myspin.KEY_PACKAGE_NAME")) {
                MySpinLogger.logError(MySpinService.logCategory,
                        "MySpinService/callMethod callMethod is dropped, package name is not provided.");
                return;
            }

            // callMethod returns at once and the work runs later on the main looper, while
            // callReturnMethod below runs on the calling binder thread so that it can return its
            // Bundle.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    launcherRouter.handleMethod(methodName, methodArguments);
                }
            });
        }

        @Override
        public Bundle callReturnMethod(int methodName, Bundle methodArguments) {
            if (!methodArguments.containsKey("com.bosch.myspin.KEY_PACKAGE_NAME")) {
                MySpinLogger.logError(MySpinService.logCategory,
                        "MySpinService/callReturnMethod callMethod is dropped, package name is not provided.");
                return null;
            }

            return launcherRouter.handleReturnMethod(methodName, methodArguments);
        }

    }

    @Override
    public void onCreate() {
        MySpinLogger.logDebug(logCategory, "MySpinService/onCreate()");
        // The order of creation matters: mainHandler must exist before ConnectionManager and
        // FrameProvider get it, and clientErrorHandler must exist before the managers that report
        // to it.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLockController = new WakeLockController(powerManager);
        launchIntentHelper = new AppAutoStartManager();
        // Display density is read once here and used below to scale touches.
        float density = AndroidUtils.getDisplayMetrics(this).density;
        whitelistManager = new PackageManagerExtension(getPackageManager(), getPackageName());
        ApplicationContextHolder contextHolder = ApplicationContextHolder.getInstance();
        contextHolder.init(getApplicationContext());

        MySpinLogger.logInfo(logCategory, "MySpinService/onCreate() from package: " + getPackageName());

        mainHandler = new Handler(getMainLooper());

        // SDK versions above 26 get AndroidSharedMemory, older ones MemoryFileSharedMemory.
        // Neither is sized here; createMemFile does that when the runtime begins.
        if (Build.VERSION.SDK_INT > 26) {
            sharedMemory = new AndroidSharedMemory();
        } else {
            sharedMemory = new MemoryFileSharedMemory();
        }

        connected = false;

        // The permission checker lets the monitor test READ_PHONE_STATE at the moment it needs it,
        // rather than once at creation.
        phoneCallMonitor = new PhoneCallMonitor(this, phoneCallListener,
                new PhoneCallMonitor.PermissionChecker() {
                    @Override
                    public boolean hasPhoneStatePermission() {
                        return checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                    }
                });
        // Unregistered in onDestroy. The filter matches only this custom action.
        registerReceiver(dialReceiver, new IntentFilter("com.bosch.myspin.intent.action.DIAL"));

        connector = new ConnectionManager(this, mainHandler);

        mainBinder = new ServiceStub();

        appEventBridge = new AppEventBridge(this, this);

        clientErrorHandler = new ClientDisconnectHandler();

        navigationFeature = new NavigateToHandler(this);

        vehicleDataFeature = new VehicleDataManager(clientErrorHandler, new VehicleDataManager.VehicleDataCallback() {
            @Override
            public void onVehicleDataChanged(ArrayList<VehicleDataContainer> vehicleData) {
                MySpinLogger.logDebug(LogCategory.VehicleData, "VehicleDataFeature/sendVehicleDataFilter " +
                        vehicleData.size());
                ConnectionListener.getInstance().getIviConnection().sendVehicleDataFilter(vehicleData);
            }
        });

        // Built with the ConnectionListener singleton, the same object whose IviConnection all the
        // other callbacks send through.
        appRegistry = AudioFocusManager.create(this, ConnectionListener.getInstance());

        voiceControlFeature = new VoiceControlManager(this, softKeyListener, clientErrorHandler);
        focusControl = new FocusControl(this, focusListener);
        oemDataFeature = new OemDataManager(inputListener, this, clientRegistry, this, clientErrorHandler);

        voiceControlFeature.addListener(focusControl);
        // clientErrorHandler is shared by these managers, so a RemoteException in any of them
        // reaches this service's onRemoteException through the listener set just below.
        launcherRouter = new RemoteMethodManager(clientErrorHandler,
                appRegistry,
                vehicleDataFeature,
                navigationFeature,
                voiceControlFeature,
                appEventBridge,
                focusControl,
                oemDataFeature);

        clientErrorHandler.setListener(this);

        // The scale factor is density / 1.5; for example, a density of 3.0 gives 2.0 and a density
        // of 1.5 gives 1.0.
        touchTranslator = new TouchTranslator(density / 1.5f);

        // deliverFrame pushes encoded frames to the IVI. requestNextFrame asks the foreground app
        // to draw only while connected, and reports a dead binder to clientErrorHandler.
        frameSender = new FrameProvider(new FrameProviderInterface() {
            @Override
            public void deliverFrame(byte[] buffer, int length) {
                ConnectionListener.getInstance().getIviConnection().sendFrame(buffer, length);
            }

            @Override
            public void requestNextFrame() {
                RegisteredApp foregroundApp = clientRegistry.getForegroundApp();
                if (foregroundApp != null && connected) {
                    try {
                        foregroundApp.getClient().onFrameRequest();
                    } catch (RemoteException e) {
                        MySpinLogger.logError(logCategory, "MySpinService/currentClient.onFrameRequest()", e);
                        clientErrorHandler.onRemoteException(foregroundApp.getClientId());
                    }
                }
            }
        }, mainHandler, new FrameRateProvider(ConnectionSettings.getInstance()));

        bluetoothInfoQuerier = new BluetoothQueryManager(this);
    }

    @Override
    public ActiveConnection getActiveConnection() {
        return connector.getActiveConnection();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public List<PackageInfo> getWhitelistedApps() {
        // Returns the live list, not a copy, so callers see later additions and the clear done in
        // deinitializeService.
        return whitelistedApps;
    }

    @Override
    public IviConnection getIviConnection() {
        return ConnectionListener.getInstance().getIviConnection();
    }

    @Override
    public PackageManagerExtension getPackageManagerExtension() {
        return whitelistManager;
    }

    @Override
    public void onDestroy() {
        MySpinLogger.logDebug(logCategory, "MySpinService/onDestroy");
        super.onDestroy();
        // stopConnection acts only while still connected: it clears the flag, tells the apps and
        // stops the connector before the receiver is unregistered.
        stopConnection();
        unregisterReceiver(dialReceiver);
        if (voiceControlHandler != null)
            voiceControlHandler.onReset();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent ends the service at once. START_NOT_STICKY below asks the system not to
        // restart the service with a null intent after it has been killed.
        if (intent == null) {
            MySpinLogger.logError(logCategory, "MySpinService/onStartCommand, start null intent");
            stopForeground(true);
            stopSelf();
        } else {
            MySpinLogger.logInfo(LogCategory.ConnLifecycle, "MySpinService/onStartCommand: "
                                                    + intent.getAction() +
                                                    " state: " + ConnectionStateNames.getName(MySpinService.connectionState) +
                                                    ", Connected :" + connected);

            // A start is honoured only from the idle, unconnected state. A repeated start intent
            // during a session is ignored, including its notification and toast.
            boolean serviceNotStartedYet = (MySpinService.connectionState == STATE_IDLE && !connected);

            if ("com.bosch.myspin.ACTION_START_MYSPIN_SERVICE".equals(intent.getAction()) && serviceNotStartedYet) {
                if (intent.hasExtra("com.bosch.myspin.EXTRA_TOAST_STRING")) {
                    toastMessage = intent.getStringExtra("com.bosch.myspin.EXTRA_TOAST_STRING");
                }
                // With HFP detection, the handler's first state comes from the headset profile's
                // current connection state, and the same handler object is passed to the query as
                // its listener, which the cast requires.
                if (intent.getBooleanExtra("com.bosch.myspin.EXTRA_HFP_DETECTION_ENABLED", false)) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    int profileState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                    voiceControlHandler = VoiceControlResponseHandlerFactory.createHfpResponseHandler(
                        profileState == BluetoothProfile.STATE_CONNECTED ? HfpStateQuery.HfpConnectionState.CONNECTED
                        : HfpStateQuery.HfpConnectionState.DISCONNECTED);
                    bluetoothInfoQuerier.startQuery(adapter, new HfpStateQuery("",
                                BluetoothQueryParameters.getHfpParameters(),
                                (HfpStateQuery.Listener) voiceControlHandler));
                } else {
                    // Without HFP detection the choice follows ConnectionSettings: the NGI handler
                    // when NGI voice control is enabled, the default handler otherwise.
                    if (ConnectionSettings.getInstance().isNgiVoiceControlEnabled()) {
                        // If requested using ngi as voicecontrol input, we provide the NGIResponseHandler
                        voiceControlHandler = VoiceControlResponseHandlerFactory.createNgiResponseHandler();
                    } else {
                        voiceControlHandler = VoiceControlResponseHandlerFactory.createDefaultResponseHandler();
                    }
                }

                // Every handler variant gets voiceControlFeature as its pointer listener;
                // handleVoiceSessionStatus and handleVoiceSupportInfo call into this handler.
                voiceControlHandler.setPointerListener(voiceControlFeature);
                // Accessory is checked before network, so if both extras are true the accessory
                // path wins. If neither is set, no connection data is configured and the state
                // stays idle.
                if (intent.getBooleanExtra("com.bosch.myspin.EXTRA_DETECTED_ACCESSORY", false)) {
                    MySpinLogger.logInfo(LogCategory.ConnLifecycle, "MySpinService/Started from Accessory ");
                    try {
                        int accessoryDetectTimeout = ConnectionSettings.getInstance().getAccessoryDetectTimeout();
                        AccessoryConnectionData connectionData = new AccessoryConnectionData(accessoryDetectTimeout);
                        connector.setConnectionData(connectionData);
                        // enterState(STATE_CONNECTING) calls connector.start(). On failure it
                        // stops the connector and returns to STATE_IDLE, and the toast below is
                        // still shown.
                        enterState(STATE_CONNECTING);
                        showToast("USB");
                    } catch (IllegalArgumentException e) {
                        // An IllegalArgumentException from any step of this block skips the
                        // remaining steps, including the state change and the toast.
                        MySpinLogger.logError(logCategory, "MySpinService/onStartCommand, Exception: ", e);
                    }
                } else if (intent.getBooleanExtra("com.bosch.myspin.EXTRA_DETECTED_NETWORK", false)) {
                    MySpinLogger.logInfo(LogCategory.ConnLifecycle, "MySpinService/Started from Network");
                    int networkDetectTimeout = ConnectionSettings.getInstance().getNetworkDetectTimeout();
                    NetworkConnectionData connectionData = new NetworkConnectionData(networkDetectTimeout);
                    connector.setConnectionData(connectionData);
                    enterState(STATE_CONNECTING);
                    showToast("WiFi");
                } else {
                    MySpinLogger.logError(LogCategory.ConnLifecycle, "MySpinService/onStartCommand: invalid connection type!");
                }

                // Stored on the active connection so that startLauncher and the phone call
                // listener can start it later. Without an active connection the extra is ignored.
                if (intent.hasExtra("com.bosch.myspin.EXTRA_LAUNCHER_INTENT") && connector.getActiveConnection() != null) {
                    Intent launcherIntent = intent.getParcelableExtra("com.bosch.myspin.EXTRA_LAUNCHER_INTENT");
                    connector.getActiveConnection().setLauncherIntent(launcherIntent);
                }

                Notification notification = intent.getParcelableExtra("com.bosch.myspin.EXTRA_MYSPIN_SERVICE_NOTIFICATION");
                // Entered even when no connection type matched, with whatever notification the
                // intent carried.
                startForeground(116633, notification);

            } else if ("com.bosch.myspin.ACTION_STOP_MYSPIN_SERVICE".equals(intent.getAction())) {
                MySpinLogger.logDebug(logCategory, "MySpinService/onStartCommand, Stop Service from Intent");
                // While connected, the stop goes through the IVI disconnect. While not connected,
                // deinitializeService runs directly, which also stops the service.
                if (connected) {
                    ConnectionListener.getInstance().getIviConnection().disconnect(true);
                } else {
                    deinitializeService();
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void showToast(String string) {
        // Shows only when the start intent carried EXTRA_TOAST_STRING. A text T becomes "T USB" or
        // "T WiFi".
        if (toastMessage != null) {
            Toast.makeText(this, toastMessage + " " + string, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        MySpinLogger.logDebug(logCategory, "MySpinService/onRebind");
        super.onRebind(intent);
    }

    /**
     * Enter a given state. Calls specific state connection logic. Makes transition from one state in another if it is
     * allowed for current state.
     *
     * @param toState
     *         state which should be entered.
     */
    private void enterState(int toState) {
        MySpinLogger.logDebug(LogCategory.ConnLifecycle,
                "MySpinService/mySpinEnterState called with state: "
                        + ConnectionStateNames.getName(toState)
                        + " state BEFORE: " + ConnectionStateNames.getName(connectionState) + " ");

        final ActiveConnection connection = connector.getActiveConnection();
        final int previousState = connectionState;
        // This first switch only decides the new state. IDLE is taken only when connected or when
        // no active connection exists; CONNECTING only from IDLE while unconnected and with a
        // connection. SERVICE_STARTED and PROTOCOL_CONNECTED each advance from CONNECTING, or
        // combine into CONNECTED when the other one was reached first. Any other request,
        // STATE_CONNECTED included, is rejected.
        switch (toState) {
            case STATE_IDLE:
                if (connected || connection == null) {
                    connectionState = toState;
                }
                break;
            case STATE_CONNECTING:
                if (connectionState == STATE_IDLE
                        && !connected && connection != null) {
                    // if connect with device is available -> go into connecting
                    connectionState = toState;
                }
                break;
            case STATE_SERVICE_STARTED:
                // Example: the start intent gives CONNECTING; the protocol comes up first and
                // gives PROTOCOL_CONNECTED; the launcher's configuration then finds
                // PROTOCOL_CONNECTED here and yields CONNECTED, which runs onDeviceConnected.
                if (connectionState == STATE_PROTOCOL_CONNECTED) {
                    MySpinLogger.logDebug(LogCategory.ConnLifecycle, "MySpinService/mySpinEnterState STATE_SERVICE_STARTED"
                                    + ", when already connected with IVI"
                                    + " -> switch to STATE_CONNECTED");
                    connectionState = STATE_CONNECTED;
                } else if (connectionState == STATE_CONNECTING) {
                    connectionState = toState;
                }
                break;
            case STATE_PROTOCOL_CONNECTED:
                // Reverse order: SERVICE_STARTED is reached first, then onRuntimeBegins asks for
                // PROTOCOL_CONNECTED, and the result is CONNECTED.
                if (connectionState == STATE_SERVICE_STARTED) {
                    MySpinLogger.logDebug(LogCategory.ConnLifecycle, "MySpinService/mySpinEnterState STATE_PROTOCOL_CONNECTED"
                                    + ", when mySPIN Service already configured"
                                    + " -> switch to STATE_CONNECTED");
                    connectionState = STATE_CONNECTED;
                } else if (connectionState == STATE_CONNECTING) {
                    connectionState = toState;
                }
                break;

            default:
                MySpinLogger.logError(logCategory, "MySpinService/mySpinEnterState, Entered unknown or not allowed state, transition is rejected.");
        }

        MySpinLogger.logDebug(LogCategory.ConnLifecycle, "MySpinService/mySpinEnterState, NEW STATE "
                + ConnectionStateNames.getName(connectionState)
                + " now perform the business logic for the new state.");

        // Separate switch for the business logic performed when entering the new state; a rejected
        // or repeated transition performs none.
        if (connectionState == previousState) {
            return;
        }
        // Only CONNECTED and CONNECTING carry logic. Entering IDLE, SERVICE_STARTED or
        // PROTOCOL_CONNECTED only changes the field.
        switch (connectionState) {
            case STATE_CONNECTED:
                MySpinLogger.logDebug(LogCategory.ConnLifecycle,
                        "MySpinService/mySpinEnterState, entered  STATE_CONNECTED"
                                + ", will call onDeviceConnected()");
                onDeviceConnected();
                break;
            case STATE_CONNECTING:
                MySpinLogger.logDebug(LogCategory.ConnLifecycle,
                        "MySpinService/mySpinEnterState" + " try connecting"
                                + ": [ " + (connection != null ? connection.getConnectionData().getName() : null)
                                + " ]");
                // connector.start() uses the connection data that onStartCommand set just before.
                if (connector.start()) {
                    MySpinLogger.logDebug(MySpinService.logCategory,
                            "MySpinService/mySpinEnterState" + ", connector started!");
                    // If the launcher had configured the service before this connection started,
                    // the state skips straight to SERVICE_STARTED, so a later PROTOCOL_CONNECTED
                    // completes to CONNECTED without a second configure call. The assignment
                    // bypasses the first switch and runs no further logic.
                    if (launcherConfigured) {
                        connectionState = STATE_SERVICE_STARTED;
                    }
                } else {
                    connector.stop(disconnectedByUser);
                    MySpinLogger.logWarning(LogCategory.ConnLifecycle,
                            "MySpinService/mySpinEnterState" + ", failed to establish connection"
                                    + " state: [ "
                                    + ConnectionStateNames.getName(connectionState)
                                    + " ] => [ STATE_IDLE ]");
                    connectionState = STATE_IDLE;
                }
                break;
            default:
                MySpinLogger.logDebug(LogCategory.ConnLifecycle
                        , "MySpinService/mySpinEnterState" + " no logic to be executed for the state: "
                                + ConnectionStateNames.getName(connectionState));
                break;
        }
    }

    /**
     * Common mySPIN connected action.
     */
    void onDeviceConnected() {
        MySpinLogger.logDebug(LogCategory.ConnLifecycle,
                "MySpinService/onDeviceConnected: forward connectivity state to dependent components and start the launcher activity");
        // connected is set before the whitelist request and before startLauncher.
        // onWhitelistRequest sends only in STATE_CONNECTED, which holds here because enterState
        // set it before calling this method.
        connected = true;
        disconnectedByUser = false;
        onWhitelistRequest();

        // notify the app services that mySPIN connected
        sendBroadcast(new Intent("com.bosch.myspin.action.ACTION_ON_MYSPIN_CONNECTED"));

        // Reaching STATE_CONNECTED requires an earlier startMySpinService, which creates
        // analyticsClient, so it is not null here.
        analyticsClient.onConnected();

        vehicleDataFeature.onDeviceConnected();
        phoneCallMonitor.setConnected(true);

        appRegistry.onDeviceConnected();
        oemDataFeature.onDeviceConnected();
        // true marks the launch as started by the runtime state; launchIntentHelper weighs it
        // together with the IVI's focus requirement to decide on auto start.
        startLauncher(true);
    }

    /**
     * De-initialise service <br>
     * <br>
     * Current state of connection is preserved in {@link #connectionState}.
     */
    private void deinitializeService() {
        // send disconnect to our connection layer
        connector.stop(disconnectedByUser);
        MySpinLogger.logDebug(LogCategory.ConnLifecycle,
                "MySpinService/deinitializeService" + ", state" + "[ "
                        + ConnectionStateNames.getName(connectionState) + " ] "
                        + "connection stopped");

        // onDeviceDisconnected clears connected before calling here, so this transition takes
        // place only if connector.getActiveConnection() returns null after connector.stop;
        // otherwise connectionState keeps its previous value.
        enterState(STATE_IDLE);
        // Tells the launcher that the session is over, whether the head unit connected or not.
        sendBroadcast(new Intent("com.bosch.myspin.action.ACTION_ON_MYSPIN_DISCONNECTED"));

        // With the list empty, checkClient rejects every third-party caller until the launcher
        // sends the whitelist again.
        whitelistedApps.clear();
        connectedScreenConfiguration = null;
        connectionText = null;
        wakeLockController.release();
        MySpinLogger.logDebug(LogCategory.ConnLifecycle,
                "MySpinService/deinitializeService" + " will stop mySPIN service");

        MySpinLogger.logDebug(logCategory, "MySpinService/onDeviceDisconnected, deinitializeService");
        // The service leaves the foreground, removing its notification, and then stops itself,
        // ending the session.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Returns current connection state.
     *
     * @return service connection state.
     */
    public static int getConnectionState() {
        // Static and volatile, so other components can read the state without a service instance;
        // all instances share this one value.
        return connectionState;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MySpinLogger.logDebug(logCategory, "MySpinService/onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MySpinLogger.logDebug(logCategory, "MySpinService/onUnbind for the action:" + intent.getAction());
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        MySpinLogger.logDebug(logCategory, "MySpinService/onBind(" + intent + ")");
        // A null intent or action gets no binder at all.
        if (intent == null || intent.getAction() == null) {
            MySpinLogger.logWarning(logCategory, "MySpinService/onBind called with null intent/action. Returning null as binder back.");
            return null;
        } else {
            // Each action yields a different binder, all backed by this one service object, so
            // every bind type shares the same state. Unknown actions fall through to the warning
            // below.
            switch (intent.getAction()) {
                case "com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE":
                    return mainBinder;
                case "com.bosch.myspin.ACTION_BIND_ELISTENER_REGISTRATION":
                    return elistenerBinder;
                case "com.bosch.myspin.ACTION_BIND_MYSPIN_INIT_INTERFACE":
                    return initBinder;
                case "com.bosch.myspin.ACTION_BIND_VEHICLEDATA_REGISTRATION":
                    return vehicleDataBinderV120;
                case "com.bosch.myspin.ACTION_BIND_VOICECONTROL_INTERFACE":
                    return voiceControlFeature.getBinder();
                case "com.bosch.myspin.ACTION_BIND_VEHICLEDATA_REGISTRATION_V13X":
                    return vehicleDataBinderV130;
                case "com.bosch.myspin.ACTION_BIND_NAVIGATION_INTERFACE":
                    return navigationFeature.getCallbacks();
            }
        }

        MySpinLogger.logWarning(logCategory, "MySpinService/onBind(" + intent.getAction() + ") called with unknown intent action. Returning null as binder back");

        return null;
    }

    /**
     * Check if a given client is allowed to talk to mySPIN, i.e. it is the own package or it is on the whitelist.
     * <br>
     * <b>Caution:</b> This method must be called before handling any incoming calls from the clients, and the <b>access for the client must be denied if this
     * method returned <code>false</code></b>.
     *
     * @param uid
     *         UID of the process of the app.
     * @return <code>true</code> if the client is allowed, <code>false</code> otherwise.
     */
    public boolean checkClient(int uid) {
        MySpinLogger.logDebug(logCategory, "MySpinService/checkClient(" + uid + ")");
        // createAppId throws for a uid without packages, so an unknown uid raises
        // IllegalArgumentException instead of returning false.
        PackageName appIdObject = createAppId(uid);

        if (appIdObject.getPackageName().equals(getPackageName())) {
            return true;
        }

        // Linear scan by package name. The list is empty before the launcher's addWhitelistedApps
        // and after deinitializeService, so at those times only the own package passes.
        return findWhitelistedApp(appIdObject.getPackageName()) != null;
    }

    /**
     * Checks if the app with the given package name is authorized to receive OEM data. This requires the app to be listed in the whitelist and the package name
     * given in the "EXTRA_OEM_DATA_APP" extra when the mySPIN service was started.
     *
     * @param appId
     *         The app Id for the app.
     * @return <code>true</code> if the app with the given package name is authorized, <code>false</code> if not.
     */
    @Override
    public boolean isAppOemDataAuthorized(PackageName appId) {
        MySpinLogger.logDebug(logCategory, "MySpinService/isAppOemDataAuthorized(" + appId + ")");
        String packageName = appId.getPackageName();
        // Both conditions are needed: a whitelisted package that is not named in
        // EXTRA_OEM_DATA_APP gives false, and so does the named package once the whitelist has
        // been cleared.
        return (findWhitelistedApp(packageName) != null &&
                oemDataAppPackage != null &&
                oemDataAppPackage.equals(packageName));
    }

    /**
     * Returns a whitelist info for the given package name.
     *
     * @param packageName
     *         Name of the package.
     * @return A whitelist info, if the given package name is white listed, <code>null</code> if not.
     */
    private PackageInfo findWhitelistedApp(String packageName) {
        // If the list holds the same package twice, the first entry wins.
        for (PackageInfo app : whitelistedApps) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    private void createMemFile() {
        try {
            // The default size is the size the memory already has. With client data it becomes
            // width*height*4, for example 800x480 gives 1,536,000 bytes; missing width or height
            // keys read as 0 and give a size of 0.
            Bundle clientData = ConnectionListener.getInstance().getIviConnection().getClientData();
            int frameSize = sharedMemory.getSize();

            // We calculate the frame size for the shared memory based on the supported connected screen size.
            if (clientData != null) {
                frameSize = calculateFrameSize(clientData.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH"), clientData.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT"));
            }
            sharedMemory.create(frameSize);
        } catch (IOException e) {
            // An IOException is only logged and session setup goes on.
            MySpinLogger.logError(logCategory, "MySpinService/createMemFile an error occurred while creating Memory file" + e);
        }
    }

    private void updateTouchManager(RegisteredApp newClient) {
        MySpinLogger.logDebug(logCategory, "MySpinService/updateTouchManager");
        Bundle clientData = ConnectionListener.getInstance().getIviConnection().getClientData();

        // The screen height is used as the base status bar height for the app's touch offsets.
        // Without client data or that key, the previous offsets stay in place.
        if (clientData != null && clientData.containsKey("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT")) {
            int baseStatusbarHeight = clientData.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT");
            touchTranslator.setTouchOffsets(newClient.getTouchOffsets(this, baseStatusbarHeight));
        }
    }

    /**
     * Starts the auto start app if required, otherwise the launcher activity.
     *
     * @param initiatedByRuntime
     *         indicates if the launcher intent is initiated by the runtime
     *         state or by the launcher activity of main application.
     */
    private void startLauncher(boolean initiatedByRuntime) {
        if (connector.getActiveConnection() != null) {
            // focusRequired comes from the IVI's client data, and together with initiatedByRuntime
            // it decides whether the auto-start app replaces the launcher intent.
            boolean focusRequired = ConnectionListener.getInstance().getIviConnection().getClientData().getBoolean("com.bosch.myspin.clientdata.KEY_REQUIRES_FOCUS_CONTROL");
            if (launchIntentHelper.shouldPerformAutoStart(focusRequired, initiatedByRuntime)) {
                startActivity(launchIntentHelper.getAutoStartAppIntent());
            } else {
                Intent startIntent = connector.getActiveConnection().getLauncherIntent();
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service
                // context, which has no task of its own.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra("com.bosch.myspin.EXTRA_IS_INITIATED_BY_RUNTIME_STATE", initiatedByRuntime);
                startActivity(startIntent);
            }
        } else {
            MySpinLogger.logError(logCategory, "MySpinService/onStartLauncher: connection request is null!");
        }
    }

    /**
     * Handles a backward navigation request.
     */
    private void onBackButtonPressed() {
        MySpinLogger.logWarning(logCategory, "MySpinService/onBackButtonPressed not supported");
    }

    /**
     * Handles a menu button press request.
     */
    private void onMenuButtonPressed() {
        MySpinLogger.logWarning(logCategory, "MySpinService/onMenuButtonPressed not supported");
    }

    /**
     * Forwards the provided activity to the requesting App.
     *
     * @param client
     *         client who wants to forward the activity
     * @param activityId
     *         id of the activity
     * @param packageName
     *         name of the package, which contains activity
     * @param activityName
     *         name of the activity class to be forwarded
     * @param remoteSdkVersion
     *         client sdk version
     * @param appAttributes
     *         new bundle with connection attributes, i.e. application capabilities, or null if not used
     * @param callingUid
     *         uid of the caller
     * @param callingPid
     *         pid of the caller
     */
    private void appSelectedImpl(AppClient client, int activityId, String packageName, String activityName,
            int remoteSdkVersion, Bundle appAttributes, int callingUid, int callingPid) {

        MySpinLogger.logDebug(logCategory,
                "MySpinService/appSelectedImpl called with: activityId = [" + activityId + "], packageName = [" +
                        packageName + "], activityName = [" + activityName + "], sdkVersion = [" +
                        remoteSdkVersion + "], appAttributes = [" + appAttributes + "], callingUid = [" + callingUid
                        +
                        "], callingPid = [" + callingPid + "]");

        // While disconnected the selection is never registered; the app may only be told that it
        // is disconnected.
        if (!connected) {
            appSelectedWhenDisconnected(client, activityName, remoteSdkVersion);
            return;
        }
        // The package comes from the uid and the pid from the caller's bundle, so two activities
        // in one process share one ClientId.
        if (checkClient(callingUid)) {
            clientRegistry.onAppSelected(appEventBridge, createClientId(callingUid, callingPid),
                    client, activityName, remoteSdkVersion, appAttributes);

        } else {
            MySpinLogger.logWarning(MySpinService.logCategory, "MySpinService/appSelectedImpl/App selected not authorized! "
                    + packageName);
        }
    }

    /**
     * Forwards the response about not connected service or resets reference to not used client.
     *
     * @param newClient
     *         the client requested the change app
     * @param activityName
     *         the activity class to be forwarded
     * @param remoteSdkVersion
     *         client sdk version
     */
    void appSelectedWhenDisconnected(AppClient newClient, String activityName, int remoteSdkVersion) {
        boolean notifyClientAboutDisconnect = false;
        // Only clients below SDK 20300, or calls without an activity name, are told
        // connected=false. For example, version 20300 with an activity name only gets a log.
        if (newClient != null && (remoteSdkVersion < 20300 || activityName == null)) {
            notifyClientAboutDisconnect = true;
        }

        if (notifyClientAboutDisconnect) {
            MySpinLogger.logDebug(logCategory, "MySpinService/appSelectedWhenDisconnected/will forward connected = false to app");
            try {
                newClient.onConnectionStateChanged(false);
            } catch (RemoteException e) {
                // A dead client here is only logged and not reported to clientErrorHandler,
                // because this path never registered it in clientRegistry.
                MySpinLogger.logError(logCategory, "MySpinService/appSelectedImpl RemoteException: ", e);
            }
        } else {
            MySpinLogger.logWarning(logCategory, "MySpinService/appSelectedWhenDisconnected, no mySPIN"
                    + " connection available, drop the appSelect");
        }
    }

    private boolean hasAudioManagementCapability() {
        final Bundle clientData = ConnectionListener.getInstance().getIviConnection().getClientData();
        // Missing client data counts as no audio handling capability, and so does a missing key.
        if (clientData == null) {
            MySpinLogger.logError(logCategory, "MySpinService/hasAudioManagementCapability client data is null");
            return false;
        }
        return clientData.getBoolean("com.bosch.myspin.clientdata.KEY_HAS_AUDIOHANDLING_CAPABILITY", false);
    }

    /**
     * Forwards the client data to the provided client.
     *
     * @param client
     *         the client, who will receive the data.
     */
    private void forwardClientData(RegisteredApp client) {
        // Common client data to bundle
        Bundle clientData = ConnectionListener.getInstance().getIviConnection().getClientData();

        if (clientData == null) {
            MySpinLogger.logError(logCategory,
                    "MySpinService/forwardClientData failed to forward the client data to the " + client.getClientId() +
                            " clientData is null");
            return;
        }

        // For clients at SDK 20000 or above on an uncompressed IVI connection, the compression
        // type key is removed before the data is sent.
        if (client.getSdkVersion() >= 20000 &&
                ConnectionListener.getInstance().getIviConnection() instanceof UncompressedIviConnection) {
            clientData.remove("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE");
        }

        try {
            // The OEM data app gets client data only if it registered as a background client;
            // every other app always gets it. The same filter guards connection state and phone
            // call state.
            if (!isAppOemDataAuthorized(client.getPackageName()) || client.isBackgroundClient()) {
                client.getClient().onClientData(clientData);
            }
        } catch (RemoteException e) {
            MySpinLogger.logError(logCategory, "MySpinService/forwardClientData RemoteException: ", e);
            clientErrorHandler.onRemoteException(client.getClientId());
        }

        // The connection text is broadcast to all apps every time any single client receives its
        // data.
        forwardConnectionText();
    }

    private void forwardConnectionText() {
        if (connectionText != null && !connectionText.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Message connectedMessage = Message.obtain();
                    // The message carries the text under KEY_CONNECTED_WINDOW_CONNECTION_TEXT.
                    // broadcastMessage posts once more, so delivery happens two main-looper turns
                    // after this call.
                    connectedMessage.what = 6;
                    Bundle data = new Bundle();
                    data.putString("com.bosch.myspin.KEY_CONNECTED_WINDOW_CONNECTION_TEXT", connectionText);
                    connectedMessage.setData(data);
                    broadcastMessage(connectedMessage);
                }
            });
        }
    }

    /**
     * Forwards the phone call state to provided client.
     *
     * @param newClient
     *         the client, who will receive the phone call state.
     */
    private void forwardPhoneCallState(RegisteredApp newClient) {
        // Nothing is sent until a phone call state has been reported in this session.
        if (phoneCallState != null && newClient != null) {
            MySpinLogger.logDebug(logCategory, "MySpinService/forwardPhoneCallState: " + phoneCallState + " to app: " + newClient.getClientId());
            try {
                if (!isAppOemDataAuthorized(newClient.getPackageName()) || newClient.isBackgroundClient()) {
                    newClient.getClient().onPhoneCallStateChanged(phoneCallState);
                }
            } catch (RemoteException e) {
                MySpinLogger.logError(logCategory, "MySpinService/forwardPhoneCallState RemoteException: ", e);
                clientErrorHandler.onRemoteException(newClient.getClientId());
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Stops the connection if connected and notifies the registered apps.
     */
    private void stopConnection() {
        // Only a live connection is stopped. connected is cleared before the apps are notified, so
        // they get false and no client data.
        if (connected) {
            connected = false;
            notifyClientForConnectionState();
            connector.stop(disconnectedByUser);
        }
    }

    @Override
    public void onRuntimeBegins() {
        MySpinLogger.logDebug(logCategory, "MySpinService/appState: onRuntimeBegins");
        // Runs on the main looper in this order: the touch worker must exist before onTouchEvent
        // posts to touchHandler, the shared memory must fit the screen before frames arrive, and
        // only then does the state machine advance.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                initWorkerThreads();

                // Registers for the phone call events.
                MySpinService.this.phoneCallMonitor.register(MySpinService.this);

                // No app counts as active on the IVI until onAppResumed sets it to true.
                ConnectionListener.getInstance().getIviConnection().setAppActive(false);

                // The memory is recreated when missing or when the IVI screen now needs more than
                // the current buffer holds, for example after a reconnect to a larger display.
                if (!sharedMemory.isCreated() || isSharedMemoryTooSmall()) {
                    createMemFile();
                }

                // Always start Frame scheduler
                frameSender.onRuntimeBegins();

                enterState(STATE_PROTOCOL_CONNECTED);
            }
        });
    }

    /**
     * Checks whether the existing memory file is too small for the current screen size.
     */
    private boolean isSharedMemoryTooSmall() {
        Bundle clientData = ConnectionListener.getInstance().getIviConnection().getClientData();
        if (clientData != null) {
            // Same width*height*4 formula as calculateFrameSize; an existing buffer of equal or
            // larger size is kept.
            int currentFrameSize = clientData.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH") * clientData.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT")
                    * 4;
            int existingFrameSize = sharedMemory.getSize();
            return currentFrameSize > existingFrameSize;
        } else {
            return false;
        }

    }

    /**
     * Forwards the connection state, and the client data when connected, to all registered apps.
     */
    private void notifyClientForConnectionState() {
        MySpinLogger.logDebug(logCategory, "MySpinService/notifyClientForConnectionState()");

        // Client data is sent only while connected, so on disconnect apps receive just
        // connected=false.
        if (!clientRegistry.hasNoApps()) {
            for (RegisteredApp client : clientRegistry.getApps()) {
                forwardConnectionState(client);
                if (connected) {
                    forwardClientData(client);
                }
            }
        }
    }

    @Override
    public void onDeviceDisconnected(final boolean disconnectedByUser) {
        // All teardown runs on the main looper. The user flag is stored first because
        // deinitializeService passes it on to connector.stop.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MySpinLogger.logDebug(logCategory, "MySpinService/onDeviceDisconnected, triggered by user: " + disconnectedByUser);
                MySpinService.this.disconnectedByUser = disconnectedByUser;
                // The touch worker is created again by the next onRuntimeBegins.
                resetAndQuitWorkerThreads();

                if (phoneCallMonitor != null)
                    phoneCallMonitor.unregister(MySpinService.this);

                // Cleared before notifyClientForConnectionState, so the apps are told false and
                // get no client data.
                connected = false;

                clientErrorHandler.reset();

                // Reset the vehicle data features current state.
                vehicleDataFeature.onDeviceDisconnected();

                focusControl.reset();

                oemDataFeature.onDeviceDisconnected();
                if (voiceControlHandler != null) {
                    voiceControlHandler.onReset();
                }
                voiceControlFeature.clearRequestingClient();
                notifyClientForConnectionState();

                if (analyticsClient != null) {
                    analyticsClient.onDisconnected();
                }

                phoneCallMonitor.setConnected(false);
                ConnectionListener.getInstance().getIviConnection().setBacklight(false);

                // release all remaining clients
                clientRegistry.clearApps();

                launchIntentHelper.onDeviceDisconnected();

                bluetoothInfoQuerier.cancelAll();

                appRegistry.onDeviceDisconnected();

                // Releasing the memory means the next onRuntimeBegins finds it uncreated and sizes
                // a new one.
                if (sharedMemory.isCreated()) {
                    sharedMemory.release();
                }

                frameSender.resetState();

                // Session values are reset before deinitializeService, which stops the connector,
                // returns to STATE_IDLE, broadcasts the disconnect and stops the service.
                ConnectionSettings.getInstance().reset();
                iviInfo = null;
                phoneCallState = null;

                deinitializeService();
            }
        });
    }

    @Override
    public void onTouchEvent(final int[] type, final int[] x, final int[] y, final int[] uniqueId, final int touches) {
        // Runs on the touch worker thread, not the main looper, so touches do not queue behind
        // main-thread work.
        touchHandler.post(new Runnable() {
            @Override
            public void run() {

                // Invalid batches are checked on the worker and cost only a log.
                if (!TouchTranslator.areValid(type, x, y, uniqueId, touches)) {
                    MySpinLogger.logError(logCategory, "MySpinService/onTouchEvent parameters are invalid: type=" + Arrays.toString(type) + ", x=" + Arrays.toString(x) + ", y="
                            + Arrays.toString(y) + " uniqueId=" + Arrays.toString(uniqueId) + " numTouches=" + touches);
                    return;
                }
                // The event time defaults to now. For MotionEvent clients it is replaced by the
                // translator's time and the batch is passed to translate with
                // touchInjectionListener; handleTouches is then also called directly with the same
                // arrays.
                long eventTime = SystemClock.uptimeMillis();
                RegisteredApp activeClient = clientRegistry.getForegroundApp();
                // check if the foreground client supports MotionEvents
                if (activeClient != null && activeClient.getSdkVersion() >= 131) {
                    // translate the events with the touch translator
                    eventTime = touchTranslator.getEventTime(type, touches);
                    touchTranslator.translate(eventTime, type, x, y, uniqueId, touches, touchInjectionListener);
                }
                touchInjectionListener.handleTouches(eventTime, type, x, y, uniqueId, touches);
            }
        });
    }

    @Override
    public void onKeyEvent(final int keyEventAction, final int softKey) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // mapSoftKey turns the IVI action and key into 1, 2 or 3. Only HOME has an effect,
                // starting the launcher again with initiatedByRuntime false; BACK and MENU only
                // log.
                switch (ConnectionListener.getInstance().getIviConnection().mapSoftKey(keyEventAction, softKey)) {
                    case 1: // HOME
                        MySpinLogger.logDebug(logCategory,
                                "MySpinService/onKeyEvent [ HOME "
                                        + ConnectionListener.getInstance().getIviConnection().getKeyActionName(keyEventAction) +
                                        " ] ");
                        startLauncher(false);
                        break;
                    case 2: // BACK
                        MySpinLogger.logDebug(logCategory, "MySpinService/onKeyEvent [ BACK " +
                                ConnectionListener.getInstance().getIviConnection().getKeyActionName(keyEventAction) + " ] ");
                        onBackButtonPressed();
                        break;
                    case 3: // MENU
                        MySpinLogger.logDebug(logCategory,
                                "MySpinService/onKeyEvent [ MENU "
                                        + ConnectionListener.getInstance().getIviConnection().getKeyActionName(keyEventAction) +
                                        " ] ");
                        onMenuButtonPressed();
                        break;
                    default:
                        MySpinLogger.logWarning(logCategory, "MySpinService/Not provided SoftKey [ " + softKey + " ] received!");
                        break;
                }
            }
        });
    }

    @Override
    public void onFrameRequest(final boolean enabled) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                frameSender.requestFrame(enabled);
            }
        });
    }

    @Override
    public void onEndpointMacAddress(final String bluetoothDevice) {
        // Null is rejected before posting. The query's encoded result is sent back to the IVI as
        // Bluetooth info.
        if (bluetoothDevice == null) {
            MySpinLogger.logError(LogCategory.Connection,
                    "MySpinService/endpointMacAddress must not be null!!");
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                bluetoothInfoQuerier.startQuery(BluetoothAdapter.getDefaultAdapter(), new BluetoothInfoQuery(bluetoothDevice,
                        BluetoothQueryParameters.getInfoParameters(),
                        new BluetoothInfoQuery.ResultListener() {
                            @Override
                            public void onResultQueried(String encodedResult) {
                                MySpinLogger.logDebug(LogCategory.Connection,
                                        "MySpinService/bluetooth-info::onResultQueried(" + encodedResult
                                                + ")");
                                ConnectionListener.getInstance().getIviConnection().sendBluetoothInfo(encodedResult);
                            }
                        }));
            }
        });
    }

    @Override
    public void onPhoneCallStatusChanged(int state) {
        // Stored even while disconnected or without apps, so a client that registers or resumes
        // later still gets it through forwardPhoneCallState. Unlike most callbacks this one is not
        // posted to the main looper.
        phoneCallState = state;

        if (clientRegistry.getApps().size() > 0 && connected) {
            for (RegisteredApp client : clientRegistry.getApps()) {
                try {
                    if (!isAppOemDataAuthorized(client.getPackageName()) || client.isBackgroundClient()) {
                        client.getClient().onPhoneCallStateChanged(state);
                    }
                } catch (RemoteException e) {
                    MySpinLogger.logError(logCategory, "MySpinService/onPhoneCallStatusChanged RemoteException: ", e);
                    clientErrorHandler.onRemoteException(client.getClientId());
                }
            }
        }
    }

    @Override
    public void onFocusControlEvent(final MySpinFocusControlEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The foreground app is checked inside the runnable, and sendMessageToClient posts
                // once more before the router delivers the message.
                if (clientRegistry.getForegroundApp() != null) {
                    Bundle data = new Bundle();
                    data.putParcelable("KEY_FOCUS_CONTROL_EVENT", event);
                    Message focusControlMessage = new Message();
                    focusControlMessage.what = 5;
                    focusControlMessage.setData(data);
                    sendMessageToClient(clientRegistry.getForegroundApp().getClientId(), focusControlMessage);
                }
            }
        });

    }

    @Override
    public void onFocusRequest() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                focusControl.handleFocusRequest();
            }
        });
    }

    @Override
    public VehicleDataManager getVehicleDataManager() {
        return vehicleDataFeature;
    }

    @Override
    public void onAudioResponse(final int statusLength, final AudioStatus status, final AudioResultCode resultCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                appRegistry.onResponseFromIVI(statusLength, status, resultCode);
            }
        });
    }

    @Override
    public void onAudioTypeRequest(final AudioType audioType) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                appRegistry.handleAudioTypeRequest(audioType);
            }
        });
    }

    @Override
    public void sendMessageToClient(final ClientId client, final Message message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                launcherRouter.sendMessageToClient(client, message);
            }
        });
    }

    public void broadcastMessage(final Message message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The apps are read when the runnable runs, so apps registered between posting and
                // running also receive the message.
                for (RegisteredApp client : clientRegistry.getApps()) {
                    launcherRouter.sendMessageToClient(client.getClientId(), message);
                }
            }
        });
    }

    @Override
    public void onClientDataRequest(int command) {
        // The command value is not used; only the foreground app is refreshed, and only while
        // connected.
        if (connected && clientRegistry.getForegroundApp() != null) {
            forwardClientData(clientRegistry.getForegroundApp());
        }
    }

    @Override
    public void onIviVersionInfo(Bundle viVersionInfo) {
        // Kept for apps that register or resume later, then broadcast at once.
        this.iviInfo = viVersionInfo;
        sendIviInfoBroadcast();
    }

    @Override
    public void onWhitelistRequest() {
        MySpinLogger.logDebug(logCategory, "MySpinService/onWhitelistRequest");
        // The language of the current configuration locale, such as "en", is sent along with the
        // list.
        String language = getResources().getConfiguration().locale.getLanguage();
        // Sent only in STATE_CONNECTED. onDeviceConnected calls this method once that state is
        // reached, so the IVI gets the list then even if it asked earlier.
        if (connectionState == STATE_CONNECTED) {
            ConnectionListener.getInstance().getIviConnection().sendWhitelist(getWhitelistedApps(), language);
        } else {
            MySpinLogger.logInfo(logCategory,
                    "MySpinService/onWhitelistRequest" + " will be ignored as the service is"
                            + " not configured yet and the list of allowed packages"
                            + " is not available.");
        }
    }

    @Override
    public void onAppIconRequest(IconData iconData) {
        MySpinLogger.logDebug(logCategory, "MySpinService/onAppIconRequest for app: " + iconData.getPackageName());
        // findAppInfo scans the same list as findWhitelistedApp; apps not on the whitelist get no
        // answer at all.
        PackageInfo info = findAppInfo(iconData.getPackageName());
        if (info == null) {
            MySpinLogger.logDebug(logCategory, "MySpinService/onAppIconRequest requested app not found, abort request handling ");
            return;
        }
        ConnectionListener.getInstance().getIviConnection().sendAppIcon(iconData, info);
    }

    @Override
    public void onAppStartRequest(String packageName) {
        MySpinLogger.logDebug(logCategory, "MySpinService/onAppStartRequest for app: " + packageName);
        final RegisteredApp clientPlaceHolder = clientRegistry.getForegroundApp();
        final PackageName foregroundPackageName = clientPlaceHolder == null ? null : clientPlaceHolder.getPackageName();
        // DeepHmiManager decides on the launch and carries it out, and the resulting status is
        // always reported back to the IVI, failures included.
        AppLaunchStatus status = DeepHmiManager.startDeepHmiLaunchedApp(packageName, whitelistedApps, this, whitelistManager, foregroundPackageName, htmlContainerClassName);
        ConnectionListener.getInstance().getIviConnection().sendAppStartStatus(packageName, status);
    }

    @Override
    public void onIviStartOemData() {
        MySpinLogger.logDebug(logCategory, "MySpinService/onIviStartOemData");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                oemDataFeature.onIviStartOemData();
            }
        });
    }

    @Override
    public void onOpenLauncherRequest() {
        MySpinLogger.logDebug(logCategory, "MySpinService/onOpenLauncherRequest");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                startLauncher(false);
            }
        });
    }

    @Override
    public void onLauncherAppState(final ClientId clientId, final int state) {
        MySpinLogger.logDebug(logCategory, "MySpinService/onLauncherAppState() called with: clientId = [" + clientId
                + "], launcherAppState = [" + state + "]");
        // Only this service's own package may report launcher state; the report is posted to the
        // main looper.
        if (clientId.getPackageName().getPackageName().equals(getPackageName())) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectionListener.getInstance().getIviConnection().sendLauncherAppState(state);
                }
            });
        } else {
            MySpinLogger.logError(logCategory, "MySpinService/onLauncherAppState was called by a third party app: " + clientId);
        }
    }

    @Override
    public void onOemData(int dataId, byte[] data) {
        oemDataFeature.forwardOemDataToApp(dataId, data);
    }

    @Override
    public void onDisconnectRequest() {
        MySpinLogger.logDebug(logCategory, "MySpinService/onDisconnectRequest()");
        ConnectionListener.getInstance().getIviConnection().disconnect(true);
    }

    @Override
    public void onOpenAppRequest(final Intent intent) {
        MySpinLogger.logDebug(logCategory, "MySpinService/onOpenAppRequest");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Goes through the overridden startActivity, so the wake lock is taken as well.
                startActivity(intent);
            }
        });
    }

    private PackageInfo findAppInfo(String packageName) {
        for (PackageInfo app : whitelistedApps) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    private void sendIviInfoBroadcast() {
        MySpinLogger.logDebug(logCategory, "MySpinService/sendIviInfoBroadcast, iviInfo: " + iviInfo);
        // iviInfo is null until the IVI reports version info, and again after a disconnect; then
        // nothing is sent.
        if (iviInfo != null) {
            Intent versionsInfoIntent = new Intent("com.bosch.myspin.ACTION_IVI_VERSIONS_INFO");
            versionsInfoIntent.putExtras(iviInfo);
            sendBroadcast(versionsInfoIntent);
        }
    }

    @Override
    public void onStartRequest() {
        ConnectionListener.getInstance().getIviConnection().sendStartRequest();
    }

    @Override
    public void onStopRequest() {
        ConnectionListener.getInstance().getIviConnection().sendStopRequest();
    }

    @Override
    public void onRemoteException(final ClientId id) {
        MySpinLogger.logDebug(logCategory, "MySpinService/onRemoteException for the client: " + id);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // While connected and with a known app: a foreground app is paused first and its
                // client binder cleared, then it is removed and all features are told through
                // onAppUnregistered. An id without a registered app, or any id while disconnected,
                // only has its vehicle data binder removed.
                if (connected) {
                    RegisteredApp client = clientRegistry.getApp(id);

                    if (client != null) {
                        if (clientRegistry.isForeground(client)) {
                            onAppPaused(client);
                            client.setClient(null);
                        }

                        clientRegistry.removeApp(client.getClientId());
                        onAppUnregistered(client);
                    } else {
                        MySpinLogger.logError(logCategory, "MySpinService/onRemoteException client "
                                        + "not available for " + id);
                        if (vehicleDataFeature != null) {
                            vehicleDataFeature.removeVehicleDataBinder(id);
                        }
                    }
                } else {
                    MySpinLogger.logError(logCategory, "MySpinService/onRemoteException" + " not connected");
                    if (vehicleDataFeature != null) {
                        vehicleDataFeature.removeVehicleDataBinder(id);
                    }
                }
            }
        });
    }

    private void forwardConnectionState(RegisteredApp client) {
        MySpinLogger.logDebug(logCategory, "MySpinService/forwardConnectionState for app: " + client.getClientId());
        try {
            // Same filter as forwardClientData: the OEM data app is told only as a background
            // client.
            if (!isAppOemDataAuthorized(client.getPackageName()) || client.isBackgroundClient()) {
                client.getClient().onConnectionStateChanged(connected);

            }
        } catch (RemoteException e) {
            MySpinLogger.logError(logCategory, "MySpinService/forwardConnectionState RemoteException: ", e);
            clientErrorHandler.onRemoteException(client.getClientId());
        }
    }

    @Override
    public void onAppRegistered(RegisteredApp foregroundApp) {
        MySpinLogger.logDebug(logCategory, "MySpinService/appState: onAppRegistered() called with: app = [" + foregroundApp + "]");
        // analyticsClient is created in startMySpinService before any app can register in a
        // connected session.
        analyticsClient.onAppRegistered(foregroundApp.getPackageName(), foregroundApp.getActivityName());

        // Background clients get connection state, client data, IVI info and call state when they
        // register; foreground clients get the same later in onAppResumed.
        if (foregroundApp.isBackgroundClient()) {
            forwardConnectionState(foregroundApp);
            forwardClientData(foregroundApp);
            sendIviInfoBroadcast();
            forwardPhoneCallState(foregroundApp);
        }

        clientErrorHandler.onAppRegistered(foregroundApp);
        vehicleDataFeature.onAppRegistered(foregroundApp.getClientId());
        oemDataFeature.onAppRegistered(foregroundApp);
    }

    @Override
    public void onAppUnregistered(RegisteredApp app) {
        MySpinLogger.logDebug(logCategory, "MySpinService/appState: onAppUnregistered() called with: app = [" + app + "]");

        analyticsClient.onAppUnregistered(app.getPackageName(), app.getActivityName());

        // Vehicle data for the package is dropped only when no other registration of the same
        // package remains, for example when a second activity of the app is still registered.
        if (!clientRegistry.hasAppWithPackage(app.getPackageName())) {
            vehicleDataFeature.onAppUnregistered(app.getPackageName());
        }

        vehicleDataFeature.removeVehicleDataBinder(app.getClientId());
        launcherRouter.onAppClientUnregistered(app.getClientId());
        appRegistry.onClientUnregistered(app.getClientId());
        voiceControlFeature.onAppClientUnregistered(app.getClientId());
        focusControl.onAppUnregistered(app);
        oemDataFeature.onAppUnregistered(app);
        clientErrorHandler.onAppUnregistered(app);
    }

    @Override
    public void onInitiatePhoneCallRequest(Bundle bundle) {
        MySpinLogger.logDebug(logCategory, "MySpinService/onInitiatePhoneCallRequest");
        // Requests are dropped while disconnected, or when either the "name" or the "phonenumber"
        // key is missing.
        if (connected && bundle != null &&
                bundle.containsKey("name") && bundle.containsKey("phonenumber")) {
            initiatePhoneCall(bundle.getString("name"), bundle.getString("phonenumber"));
        }
    }

    @Override
    public void onAppResumed(RegisteredApp client) {
        MySpinLogger.logDebug(logCategory, "MySpinService/appState: onAppResumed() called with: app = [" + client + "]");

        // Marks an app as active on the IVI; onAppPaused and onRuntimeBegins set it back to false.
        ConnectionListener.getInstance().getIviConnection().setAppActive(true);
        phoneCallMonitor.setAppInForeground(true); // App is in foreground, let monitor know

        // Touch offsets are refreshed for each resumed app, since they come from that app together
        // with the IVI screen height.
        updateTouchManager(client);

        // Foreground clients get their state on resume; background clients already got it when
        // they registered.
        if (!client.isBackgroundClient()) {
            forwardConnectionState(client);
            forwardClientData(client);
            sendIviInfoBroadcast();
            forwardPhoneCallState(client);
        }

        // For clients below SDK 20300 on an IVI with audio handling capability, the service
        // requests Main audio on their behalf when they resume.
        if (client.getSdkVersion() < 20300 && hasAudioManagementCapability()) {
            appRegistry.requestAudio(client.getClientId(), AudioRequestType.Request, AudioType.Main);
        }

        analyticsClient.onAppResumed(client.getPackageName(), client.getActivityName());
        // scheduleNextFrame is posted rather than called, so it runs after the work now on the
        // main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                frameSender.scheduleNextFrame();
            }
        });
        focusControl.onAppResumed(client.getClientId());
    }

    @Override
    public void onAppPaused(RegisteredApp client) {
        MySpinLogger.logDebug(logCategory, "MySpinService/appState: onAppPaused() called with: app = [" + client + "]");
        // The translator is reset on every pause, so the next app starts from fresh translator
        // state.
        touchTranslator.reset();
        ConnectionListener.getInstance().getIviConnection().setAppActive(false);
        phoneCallMonitor.setAppInForeground(false); // App is not in foreground, let monitor know

        analyticsClient.onAppPaused(client.getPackageName(), client.getActivityName());

        focusControl.onAppPaused();
    }

    private void initiatePhoneCall(String name, String phonenumber) {
        try {
            // If the native library cannot be loaded, the UnsatisfiedLinkError is caught and the
            // number is sent unchanged.
            phonenumber = NativeTrunkCodeRemover.removeRedundantTrunkCode(phonenumber);
        } catch (UnsatisfiedLinkError e) {
            MySpinLogger.logWarning(logCategory, "MySpinService/initiatePhoneCall, TrunkCodeRemover library could" +
                    " not be loaded, encountered exception " + e.toString());
        }
        ConnectionListener.getInstance().getIviConnection().sendPhoneCallRequest(name, phonenumber);
    }

    private void initWorkerThreads() {
        MySpinLogger.logDebug(logCategory, "MySpinService/initWorkerThreads");
        // A new thread is made at each runtime begin, and resetAndQuitWorkerThreads quits it on
        // disconnect.
        touchWorkerThread = ThreadFactory.create("mySPIN:TouchHandler");
        touchWorkerThread.start();
        touchHandler = touchWorkerThread.getHandler();
    }

    private void resetAndQuitWorkerThreads() {
        MySpinLogger.logDebug(logCategory, "MySpinService/resetAndQuitWorkerThreads");

        // Both the thread and its handler are cleared, so the next session starts with a new pair
        // from initWorkerThreads.
        if (touchWorkerThread != null) {
            touchWorkerThread.quit();
            touchWorkerThread = null;
        }

        touchHandler = null;
    }

    @Override
    public void startActivity(Intent intent) {
        MySpinLogger.logDebug(logCategory, "MySpinService/startActivity called with: intent = [" + intent + "]");

        // Every activity start from this service, whether launcher, auto-start, app request or the
        // restart after a phone call, takes the wake lock first; deinitializeService releases it.
        wakeLockController.acquire();

        super.startActivity(intent);
    }

    /**
     * Computed in int arithmetic; for example, 1280x720 gives 3,686,400 bytes.
     */
    private int calculateFrameSize(final int width, final int height) {
        // 4 bytes per pixel
        return width * height * 4;
    }

}
