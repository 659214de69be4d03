/*
 * Links a launcher activity to the MySpinService. The activity forwards its lifecycle calls here,
 * and these register receivers, configure the service through ServiceHelper and ServiceConfig, and
 * bind an analytics transmitter. The connection state combines SdkInfo.isConnected() with the
 * remoteService field, which setRemoteService sets and onServiceLost clears; every change is
 * pushed to the ConnectionStateListener set. The app list sent to the service comes from
 * AppListManager after the region is restored, and is filtered by the navigationBlocked and
 * yandexBlocked flags that readUsbAccessory derives from the head unit's USB accessory. Analytics
 * events are queued while no transmitter is bound and are flushed when one connects.
 */
package com.bosch.myspin.launcherlib.internal;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.hardware.usb.UsbAccessory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import com.bosch.myspin.keyboardlib.BlockScreenManager;
import com.bosch.myspin.keyboardlib.NewsService;
import com.bosch.myspin.keyboardlib.CloudServiceAvailability;
import com.bosch.myspin.keyboardlib.ConnectionInfo;
import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.ControllerInfo;
import com.bosch.myspin.keyboardlib.KeyboardException;
import com.bosch.myspin.keyboardlib.LiveServiceFactory;
import com.bosch.myspin.keyboardlib.MySpinUtils;
import com.bosch.myspin.keyboardlib.NewsClient;
import com.bosch.myspin.keyboardlib.NewsException;
import com.bosch.myspin.keyboardlib.PrivateMySpinController;
import com.bosch.myspin.keyboardlib.MySpinInitInterface;
import com.bosch.myspin.keyboardlib.ServiceCallback;
import com.bosch.myspin.keyboardlib.ServiceHelper;
import com.bosch.myspin.keyboardlib.ServiceLocator;
import com.bosch.myspin.keyboardlib.ServiceRegistry;
import com.bosch.myspin.keyboardlib.UnavailableWhitelistException;
import com.bosch.myspin.keyboardlib.UnsupportedRegionException;
import com.bosch.myspin.keyboardlib.WhitelistProvider;
import com.bosch.myspin.keyboardlib.WifiAccessoryParser;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.Category;
import com.bosch.myspin.launcherlib.AppDescriptor;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AppRepository;
import com.bosch.myspin.launcherlib.AppSelection;
import com.bosch.myspin.launcherlib.BlockScreenConfiguration;
import com.bosch.myspin.launcherlib.ConnectionStateListener;
import com.bosch.myspin.launcherlib.FileQueue;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.LauncherSettings;
import com.bosch.myspin.launcherlib.MySpinConnectionState;
import com.bosch.myspin.launcherlib.Region;
import com.bosch.myspin.launcherlib.ResourceIds;
import com.bosch.myspin.launcherlib.internal.cloud.analytics.AnalyticsTransmitter;
import com.bosch.myspin.launcherlib.internal.cloud.analytics.AnalyticsEvent;
import com.bosch.myspin.launcherlib.internal.cloud.analytics.AnalyticsTransmitterService;
import com.bosch.myspin.serverimpl.connection.detector.Whitelist;
import com.bosch.myspin.serverimpl.whitelist.PackageManagerExtension;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.SdkTracker;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.AnalyticsService;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.EventAction;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.EventType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Default implementation of {@link LauncherService} that connects the launcher with the MySpinService.
 */
public class MySpinLauncherController implements ComponentCallbacks, ServiceConnection, PrivateMySpinController,
        ServiceCallback, LauncherService, SdkInfo.Listener {

    /**
     * Application context taken in the constructor. Preferences, managers, and analytics binding
     * and unbinding all use it, so it outlives any single activity.
     */
    private Context appContext;

    /*
     * The callback used for communication with the library.
     */
    private ErrorHandler eventListener;
    /**
     * Single handler for launchApp outcomes. addBlockHandler replaces it, and while it is null
     * every block reason is dropped without a report.
     */
    private BlockHandler launchListener;

    /**
     * Set in attachWithListener; detach later adds this same object as an SdkInfo listener.
     */
    private LauncherPreferences preferences;
    @Override
    public Region getCurrentRegion() {
        // Builds a new RegionManager on each call; this class keeps no copy of the region.
        return getCurrentRegionImpl();
    }

    /** reference to be able to unregister this receiver */
    private BroadcastReceiver unsupportedProtocolReceiver;

    /**
     * Receiver for package additions and removals, registered in attachWithListener and
     * unregistered and cleared in attach().
     */
    private AppListManager.PackageChangeReceiver packageReceiver;

    /**
     * The receivers are registered before the device check, so attach() finds them to unregister
     * even on unsupported devices. The SdkInfo, service and analytics setup runs only when
     * isSupportedDevice passes.
     */
    @Override
    public void attachWithListener(final Activity activity, final ErrorHandler eventHandler) {
        // Update the keyValues if the debug mode is enabled.
        final ServiceRegistry serviceLocator = ServiceLocator.getInstance();
        // In debug mode, ValueTable's key values are added to ServiceConfig's vehicle data ids
        // before any configuration is sent.
        if (serviceLocator.isDebugEnabled()) {
            ServiceConfig.addVehicleDataIds(ValueTable.getKeyValues());
        }

        /* Register the listener to handle the events. */
        eventListener = eventHandler;

        // Kept in the field because detach later adds it as an SdkInfo listener.
        preferences = LauncherPreferences.getInstance(activity);

        registerUnsupportedReceiver(activity);
        registerPackageReceiver(activity);

        // When this check fails, isSupportedDevice posts an error report to the main thread, so
        // the listener has to be stored first, as it is above.
        if (isSupportedDevice(activity)) {
            // Initialize the SdkInfo.
            SdkInfo.getInstance().init(activity.getApplication());
            // Registers this controller so that onConnectionStateChanged receives SdkInfo's
            // connection updates.
            SdkInfo.getInstance().addListener(this);

            // Determine if the SdkInfo should be enabled or not.
            SdkInfo.getInstance().setEnabled(ServiceLocator.getInstance().isDeviceSupported());

            /* Attach a notification to the MySpinService. */
            ServiceHelper.getInstance().attachNotification(this, notification);

            ServiceHelper.configureApp(ServiceLocator.getInstance().getAppConfiguration());

            /* Configure the connection. */
            configureConnection(activity);

            // The analytics identifier fields are filled only here. Events built before this call
            // carry null values and wait in the queue until a transmitter binds.
            startAnalyticsService();
        }
    }

    /**
     * Undoes what attachWithListener set up. Both receivers are unregistered and nulled, so a
     * second call skips them; the error listener is dropped, AppListManager's shared instance is
     * reset, and the analytics binding is released.
     */
    @Override
    public void attach(final Activity activity) {
        if (unsupportedProtocolReceiver != null) {
            activity.unregisterReceiver(unsupportedProtocolReceiver);
            unsupportedProtocolReceiver = null;
        }
        if (packageReceiver != null) {
            activity.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        eventListener = null;
        AppListManager.resetInstance();
        if (analyticsService != null) {
            // Unbinds through appContext, the same context that bindService used in
            // startAnalyticsService. After the field is nulled, later events are queued again.
            appContext.unbindService(this);
            analyticsService = null;
        }
    }

    @Override
    public void detach(final Activity activity) {
        // On a supported device, the activity's current intent is scanned for a head-unit
        // accessory, and a start-launcher intent is replaced so that it is not handled a second
        // time.
        if (isSupportedDevice(activity)) {
            readUsbAccessory(activity.getIntent());
            /* Reset the intent of the activity so that the start intent is not handled again. */
            if (ServiceHelper.isStartLauncherIntent(activity.getIntent())) {
                activity.setIntent(new Intent("com.bosch.myspin.INTENT_START_LAUNCHER"));
            }
        }
        // Adds the preferences object from attachWithListener as an SdkInfo listener on every
        // device, supported or not.
        SdkInfo.getInstance().addListener(preferences);
    }

    @Override
    public void onPause(final Activity activity) {
        // Starts an SdkInfo connection only when none is established, so repeated pauses do not
        // connect again.
        if (!SdkInfo.getInstance().isConnected()) {
            SdkInfo.getInstance().connect();
        }
    }

    @Override
    public void attachWithIntent(final Activity activity, final Intent intent) {
        // The accessory flags are updated from the new intent before ServiceHelper sees it, and a
        // start-launcher intent is then swapped out on the activity.
        if (isSupportedDevice(activity)) {
            readUsbAccessory(intent);

            // Inform the MySpinService about the new intent
            ServiceHelper.getInstance().onNewIntent(activity.getApplication(), intent);

            /* Reset the intent of the activity so that the start intent is not handled again. */
            if (ServiceHelper.isStartLauncherIntent(intent)) {
                activity.setIntent(new Intent("com.bosch.myspin.INTENT_START_LAUNCHER"));
            }
        }
    }

    @Override
    public void onResume(final Activity activity) {
        // The app list is pushed to the service before ServiceHelper.onResume handles the
        // activity's intent.
        if (isSupportedDevice(activity)) {
            /* Configure the MySpinService with the current app list. */
            refreshAppList();

            ServiceHelper.getInstance().onResume(activity.getApplication(), activity.getIntent());
        }
        // The tracker flush and the START visibility event run on every device, supported or not.
        // The event is queued if no transmitter is bound.
        SdkTracker.getInstance().flush();
        sendAnalyticsEvent(new AnalyticsEvent(packageName, appId,
                EventType.LAUNCHER_VISIBILITY, EventAction.START, deviceName, deviceVersion, null));
    }

    @Override
    public void onStop(final Activity activity) {
        if (isSupportedDevice(activity)) {
            ServiceHelper.getInstance().onStop(activity.getApplication());
        }
        // Pairs with the START sent in onResume, and is likewise sent whether or not the device is
        // supported.
        sendAnalyticsEvent(new AnalyticsEvent(packageName, appId,
                EventType.LAUNCHER_VISIBILITY, EventAction.STOP, deviceName, deviceVersion, null));
    }

    @Override
    public void onStart(final Activity activity) {
        if (isSupportedDevice(activity)) {
            // The window is stored only while a BlockScreenManager exists (see setActive), because
            // onServiceLost needs this same window to detach the block screen.
            if (blockScreenManager != null) {
                window = activity.getWindow();
                blockScreenManager.attach(activity, window);
            }
            ServiceHelper.getInstance().onStart(activity.getApplication());
        }
    }

    @Override
    public void onDestroy(final Activity activity) {
        if (isSupportedDevice(activity)) {
            ServiceHelper.getInstance().onDestroy(activity.getApplication());
        }
    }

    /**
     * Combines two sources. remoteService set and SdkInfo connected gives CONNECTED; remoteService
     * set but SdkInfo not connected gives CONNECTING; a null remoteService gives DISCONNECTED
     * whatever SdkInfo reports.
     */
    @Override
    public MySpinConnectionState getBlockScreen() {
        if (SdkInfo.getInstance().isConnected()
            && remoteService != null) {
            return MySpinConnectionState.CONNECTED;
        }
        if (!SdkInfo.getInstance().isConnected()
            && remoteService != null) {
            return MySpinConnectionState.CONNECTING;
        }
        return MySpinConnectionState.DISCONNECTED;
    }

    @Override
    public synchronized void addConnectionListener(final ConnectionStateListener listener) {
        // The HashSet ignores a listener that was already added. A new listener is told the state
        // at once only when it is CONNECTED; CONNECTING and DISCONNECTED reach it only on the next
        // change.
        connectionListeners.add(listener);
        final MySpinConnectionState state = getBlockScreen();
        if (state == MySpinConnectionState.CONNECTED) {
            listener.onConnectionStateChanged(state);
        }
    }

    @Override
    public synchronized void removeConnectionListener(final ConnectionStateListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Holds the same monitor as add and remove, so other threads cannot change the set during the
     * loop. The state is computed once, and every listener receives that same value.
     */
    private synchronized void notifyConnectionListeners() {
        final MySpinConnectionState state = getBlockScreen();
        for (final ConnectionStateListener listener : connectionListeners) {
            listener.onConnectionStateChanged(state);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Calls LiveServiceFactory.reset() on every configuration change; newConfig itself is not
        // inspected.
        LiveServiceFactory.reset();
    }

    @Override
    public void onLowMemory() {
        // do nothing
    }

    /**
     * if the received Intent includes USB accessory information, use it to properly block certain features depending
     * on region and car type
     * 
     * @param theIntent the received intent
     */
    private void readUsbAccessory(final Intent theIntent) {
        // Both the intent and its extras are checked, so an intent without extras leaves the flags
        // as they were.
        if (theIntent != null && theIntent.getExtras() != null) {
            final Parcelable accessoryParcelable = theIntent.getExtras().getParcelable(
                    "com.bosch.myspin.INTENT_EXTRA_USB_ACCESSORY_OF_CONNECTED_HEAD_UNIT");
            // instanceof is false for null, so an intent without this extra changes neither flag.
            if (accessoryParcelable instanceof UsbAccessory) {
                final UsbAccessory accessory = (UsbAccessory) accessoryParcelable;
                final MySpinUtils.AccessoryType theType = MySpinUtils.detectAccessoryType(accessory);
                // Example: JLR_PCV sets yandexBlocked in any region and sets navigationBlocked
                // only when the current region is a China region. JLR_NGI can set only
                // navigationBlocked, and JLR_NLI only yandexBlocked.
                navigationBlocked = (theType == MySpinUtils.AccessoryType.JLR_PCV
                        || theType == MySpinUtils.AccessoryType.JLR_NGI)
                    && MySpinUtils.isChinaRegion(getCurrentRegionImpl());
                yandexBlocked = (theType == MySpinUtils.AccessoryType.JLR_PCV
                        || theType == MySpinUtils.AccessoryType.JLR_NLI);
            }
        }
    }

    /**
     * This method and getPhoneStatus write the cloud whitelist preference (true and false
     * respectively) and return the resulting WhitelistProvider availability, so calling either
     * changes the stored setting.
     */
    @Override
    public AppStatus getNavigationStatus() {
        return setCloudWhitelistEnabled(true);
    }

    @Override
    public AppStatus getPhoneStatus() {
        return setCloudWhitelistEnabled(false);
    }

    @Override
    public AppStatus getAudioStatus() {
        // Reads the availability without changing anything, unlike the two calls above.
        return CloudServiceAvailability.getAvailability(WhitelistProvider.class, appContext);
    }

    /**
     * Persists the flag and removes the WhitelistProvider service from LiveServiceFactory before
     * reading the availability again, so the result is computed after the change.
     */
    private AppStatus setCloudWhitelistEnabled(final boolean enabled) {
        LauncherPreferences.getInstance(appContext).setCloudWhitelistEnabled(enabled);
        LiveServiceFactory.getInstance(appContext).removeService(WhitelistProvider.class);

        return getAudioStatus();
    }

    /**
     * enableKeyboard and disableKeyboard switch the cloud analytics preference on and off and
     * return the AnalyticsService availability. getBluetoothStatus and getWifiStatus below call
     * them, so reading either of those also changes that preference.
     */
    @Override
    public AppStatus enableKeyboard() {
        return setCloudAnalyticsEnabled(true);
    }

    @Override
    public AppStatus disableKeyboard() {
        return setCloudAnalyticsEnabled(false);
    }

    @Override
    public AppStatus getBluetoothStatus() {
        return enableKeyboard();
    }

    @Override
    public AppStatus getWifiStatus() {
        return disableKeyboard();
    }

    @Override
    public AppStatus getKeyboardStatus() {
        // Reads the AnalyticsService availability without writing any preference.
        return CloudServiceAvailability.getAvailability(AnalyticsService.class, appContext);
    }

    /**
     * Same steps as setCloudWhitelistEnabled, applied to AnalyticsService.
     */
    private AppStatus setCloudAnalyticsEnabled(final boolean enabled) {
        LauncherPreferences.getInstance(appContext).setCloudAnalyticsEnabled(enabled);
        LiveServiceFactory.getInstance(appContext).removeService(AnalyticsService.class);

        return getKeyboardStatus();
    }

    /**
     * This method and getNotificationStatus write the cloud news preference (true and false
     * respectively) and return the NewsService availability through setCloudNewsEnabled.
     */
    @Override
    public AppStatus getMediaStatus() {
        return setCloudNewsEnabled(true);
    }

    @Override
    public AppStatus getNotificationStatus() {
        return setCloudNewsEnabled(false);
    }

    @Override
    public AppStatus getVoiceStatus() {
        return CloudServiceAvailability.getAvailability(NewsService.class, appContext);
    }

    /**
     * Same steps as setCloudWhitelistEnabled, applied to NewsService.
     */
    private AppStatus setCloudNewsEnabled(final boolean enabled) {
        LauncherPreferences.getInstance(appContext).setCloudNewsEnabled(enabled);
        LiveServiceFactory.getInstance(appContext).removeService(NewsService.class);

        return getVoiceStatus();
    }

    @Override
    public List<Region> getRegionList() {
        return new RegionManager(appContext).getRegions();
    }

    /**
     * Public; readUsbAccessory passes its result to MySpinUtils.isChinaRegion to decide
     * navigationBlocked.
     */
    public RegionImpl getCurrentRegionImpl() {
        return new RegionManager(appContext).getCurrentRegion();
    }

    @Override
    public void setRegion(Region region) throws UnsupportedRegionException, NewsException {
        // Changing the region while SdkInfo reports a connection is refused with a NewsException
        // before anything is stored.
        if (SdkInfo.getInstance().isConnected()) {
            throw new NewsException("You must not set the current Region during an established connection!");
        }

        // Only RegionImpl instances are accepted; any other Region implementation raises
        // IllegalArgumentException.
        if (!(region instanceof RegionImpl)) {
            throw new IllegalArgumentException("Not a valid Region");
        }

        // The old region is read before the new one is stored, so equals decides whether listeners
        // are told. Setting the same region again notifies no one.
        RegionImpl old = getCurrentRegionImpl();
        new RegionManager(appContext).setCurrentRegion(region);
        if (!region.equals(old)) {
            notifyRegionChanged();
        }
    }

    @Override
    public List<AppDescriptor> getProviders() {
        // Copies into a new list typed as AppDescriptor, because a List<WhitelistEntry> cannot be
        // returned as a List<AppDescriptor> directly.
        List<WhitelistEntry> list = new WhitelistManager(appContext).getWhitelists();
        return new ArrayList<AppDescriptor>(list);
    }

    @Override
    public AppDescriptor getCurrentProvider() {
        return new WhitelistManager(appContext).getCurrentWhitelist();
    }

    /**
     * Same lookup as getCurrentProvider, but typed as WhitelistEntry.
     */
    public WhitelistEntry getWhitelistImpl() {
        return new WhitelistManager(appContext).getCurrentWhitelist();
    }

    @Override
    public void selectProvider(AppDescriptor provider) throws UnavailableWhitelistException, NewsException {
        // Same guards as setRegion. A changed whitelist is also reported through
        // notifyRegionChanged, so the same listeners hear about both kinds of change.
        if (SdkInfo.getInstance().isConnected()) {
            throw new NewsException("You must not set the current whitelist during an established connection!");
        }

        if (!(provider instanceof WhitelistEntry)) {
            throw new IllegalArgumentException("Not a valid whitelist");
        }

        AppDescriptor old = getCurrentProvider();
        new WhitelistManager(appContext).setCurrentWhitelist((WhitelistEntry) provider);
        if (!provider.equals(old)) {
            notifyRegionChanged();
        }
    }

    @Override
    public LauncherSettings getSettings() {
        // Returns a new LauncherInfo on each call; getInfo returns another instance over the same
        // context.
        return new LauncherInfo(appContext);
    }

    @Override
    public ControllerInfo getInfo() {
        return new LauncherInfo(appContext);
    }

    @Override
    public AppSelection getPreferences() {
        return new MySpinSettingsImpl(appContext);
    }

    /**
     * getAppList and getAppRegistry both return the AppListManager after restoring the region, so
     * both throw WrappedKeyboardException when no valid region is stored.
     */
    @Override
    public AppRepository getAppList() throws WrappedKeyboardException {
        return getAppListManager();
    }

    @Override
    public AppRepository getAppRegistry() throws WrappedKeyboardException {
        return getAppListManager();
    }

    @Override
    public FileQueue getConnectionInfo() throws WrappedKeyboardException {
        // restoreRegion must succeed before NewsClient is handed out. An
        // UnsupportedRegionException becomes a WrappedKeyboardException with the original as its
        // cause.
        RegionManager regionManager = new RegionManager(appContext);

        try {
            regionManager.restoreRegion();

            return NewsClient.getInstance(appContext);

        } catch (UnsupportedRegionException e) {
            Log.w("MS-LL:Controller", "getNewsManager() called, but no valid region is set yet.", e);
            throw new WrappedKeyboardException("There is no valid region set yet.", e);
        }
    }

    @Override
    public void showBlockScreen(BlockScreenConfiguration configuration) {
        // Ensure that the passed configuration was created by the builder
        if (!(configuration instanceof ConnectedScreenInfo)) {
            throw new IllegalArgumentException("MySpinBlockScreenConfiguration is not a valid type. It has to be"
                    + " created by MySpinBlockScreenConfigurationBuilder");
        }
        
        // Only stored here. It reaches the service on the next configureMySpinService, for example
        // from onResume or setRemoteService.
        this.blockScreenConfiguration = (ConnectedScreenInfo) configuration;
    }

    @Override
    public ConnectionInfo getCurrentConnection() {
        // Wraps the current connectionId, which onConnectionStateChanged(false) replaces, so calls
        // made before and after a disconnection return different ids.
        return new ConnectionInfo(connectionId);
    }

    @Override
    public boolean isDeviceSupported() {
        return ServiceLocator.getInstance().isDeviceSupported();
    }

    @Override
    public void addListener(final ControllerListener listener) {
        // An ArrayList, so a listener added twice is notified twice on each change.
        regionListeners.add(listener);
    }

    @Override
    public void removeListener(final ControllerListener listener) {
        regionListeners.remove(listener);
    }

    /**
     * Creates a BlockScreenManager only when active is requested and ServiceLocator reports an
     * outdated server, and then returns true; every other case clears it and returns false. Its
     * presence turns the block screen on in configureMySpinService and notifySettingsChanged, and
     * lets onStart attach and onServiceLost detach.
     */
    @Override
    public boolean setActive(final boolean active) {
        final boolean outdatedServer = ServiceLocator.getInstance().isOutdatedServer();
        if (active && outdatedServer) {
            blockScreenManager = new BlockScreenManager();
            // outdatedServer is true on this path, so init receives (false, true).
            blockScreenManager.init(false, outdatedServer);
            return true;
        }
        blockScreenManager = null;
        return false;
    }

    /**
     * Initializes the MySpinService with the needed configuration.
     * 
     * @param context the context to read the configuration from
     */
    private void configureConnection(final Context context) {
        final LauncherPreferences preferences = LauncherPreferences.getInstance(context);
        // The UDP listener port from preferences is passed to both configureService calls below.
        final int udpListenerPort = preferences.getUdpListenerPort();

        // When isConnected() is true, the service is configured without a Wi-Fi accessory filter.
        // Otherwise the filter is parsed from the wifiAccessoryFilter XML resource, and a blocked
        // filter disables the service instead of configuring it.
        if (isConnected()) {
            ServiceHelper.getInstance().configureService(true, udpListenerPort, null);
        } else {
            final Whitelist wifiAccessoryFilter =
                    WifiAccessoryParser.parseWifiAccessoryFilter(context.getApplicationContext().getResources()
                            .getXml(ResourceIds.Xml.wifiAccessoryFilter));
            if (wifiAccessoryFilter.isBlocked()) {
                ServiceHelper.getInstance().disableService(false);
            } else {
                ServiceHelper.getInstance().configureService(true, udpListenerPort, wifiAccessoryFilter);
            }
        }
    }

    /**
     * Called internally after the region or the whitelist has changed.
     */
    void notifyRegionChanged() {
        // Called from setRegion and selectProvider. Each listener's onChanged runs on the caller's
        // thread.
        for (final ControllerListener listener : regionListeners) {
            listener.onChanged();
        }
    }

    @Override
    public boolean isConnected() {
        // Returns false in this class; configureConnection branches on the result.
        return false;
    }

    /**
     * List of the listeners that want to be informed about connection state.
     */
    private Set<ConnectionStateListener> connectionListeners = new HashSet<ConnectionStateListener>();

    /**
     * Listeners informed about region and whitelist changes.
     */
    private final List<ControllerListener> regionListeners = new ArrayList<ControllerListener>();

    /**
     * The window that is used for the block screen functionality.
     */
    private Window window;

    /**
     * Non-null only after setActive(true) has succeeded; its presence is the block-screen-enabled
     * flag sent to the service.
     */
    private BlockScreenManager blockScreenManager;

    /**
     * The notification for the MySpin Launcher App.
     */
    private volatile Notification notification;

    /**
     * Receives SdkInfo updates once attachWithListener has registered this controller. A true
     * value clears the stored IVI info and sends a START event; a false value sends STOP and
     * renews connectionId. Listeners are notified in both cases.
     */
    @Override
    public void onConnectionStateChanged(final boolean connectionStateUpdated) {
        if (connectionStateUpdated) {
            /* Clear the IVI info. */
            LauncherPreferences.getInstance(appContext).clearIviInfo();

            sendAnalyticsEvent(new AnalyticsEvent(packageName, appId, EventType.LAUNCHER_VISIBILITY,
                    EventAction.START, deviceName, deviceVersion, null));
        } else {
            sendAnalyticsEvent(new AnalyticsEvent(packageName, appId, EventType.LAUNCHER_VISIBILITY,
                    EventAction.STOP, deviceName, deviceVersion, null));
            // The service has sent the session's STOP; the next session's START gets a new id.
            connectionId = UUID.randomUUID();
        }

        /* Inform the respective listeners about the connection state. */
        notifyConnectionListeners();
    }

    /**
     * The blockscreen configuration.
     */
    private ConnectedScreenInfo blockScreenConfiguration;

    /** Stores the currently set remote service to inform it about changed settings. */
    private volatile MySpinInitInterface remoteService;

    /** Id of the current connection, renewed when a connection ends. */
    private volatile UUID connectionId = UUID.randomUUID();

    /** If the navigation capability should be blocked. */
    private boolean navigationBlocked;

    /** If the Yandex navigation app should be blocked. */
    private boolean yandexBlocked;

    /** App package name for analytics. */
    private String packageName;

    /** App version for analytics. */
    private String appId;

    /** The device name for analytics. */
    private String deviceName;

    /** The device version for analytics. */
    private String deviceVersion;

    /** The pending analytics events for analytics service. */
    private final CopyOnWriteArrayList<AnalyticsEvent> pendingAnalyticsEvents =
            new CopyOnWriteArrayList<AnalyticsEvent>();

    private AppListListener statusCallback;
    /**
     * Transmitter stored by onServiceConnected. It is null before binding, after
     * onServiceDisconnected and after attach(); while it is null, events go to
     * pendingAnalyticsEvents.
     */
    private AnalyticsTransmitter analyticsService;

    /**
     * Constructor.
     *
     * @param context The application context.
     * @param notification The notification.
     */
    public MySpinLauncherController(final Context context, final Notification notification) {
        // Keeps the application context instead of the given one, so the controller does not hold
        // a reference to an activity.
        appContext = context.getApplicationContext();
        this.notification = notification;
    }

    /**
     * The service must be stored first. refreshAppList sends the configuration only when
     * remoteService is set, and the listeners then read CONNECTING or CONNECTED from
     * getBlockScreen.
     */
    @Override
    public void setRemoteService(MySpinInitInterface service) {
        /* Save the last remote service so that the update method has access to it. */
        this.remoteService = service;
        /* The app list has to be refreshed at this point so that
         * the current apps are relayed to the MySpinService. */
        refreshAppList();

        notifyConnectionListeners();
    }

    @Override
    public void onServiceLost(boolean forceCelServer) {
        // Cleared before notifying, so getBlockScreen() yields DISCONNECTED here and listeners
        // never see a lost service as CONNECTING or CONNECTED.
        remoteService = null;

        // Detaching uses the window captured in onStart, and both objects must exist. A manager
        // created after onStart has no window to detach from.
        if (blockScreenManager != null && window != null) {
            blockScreenManager.detach(window);
        }

        notifyConnectionListeners();
        if (getBlockScreen() == MySpinConnectionState.DISCONNECTED) {
            if (eventListener != null) {
                // Reports forceCelServer to the error handler once the state is DISCONNECTED, and
                // only when a handler is registered.
                eventListener.onResult(forceCelServer);
            }
        }
    }

    /**
     * Register a receiver that will be informed about unsupported protocol version of the connected IVI system
     * 
     * @param activity the activity to use for registration
     */
    private void registerUnsupportedReceiver(final Activity activity) {
        // Kept in a field so attach() can unregister it; it is registered against the activity.
        unsupportedProtocolReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Each broadcast is handed to the main looper, so the error handler always runs on
                // the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyCompatibilityIssue();
                    }
                });
            }

            private void notifyCompatibilityIssue() {
                // The listener is read only when the posted runnable runs, so if attach() cleared
                // it in between, nothing is reported.
                if (eventListener != null) {
                    eventListener.onErrorType(ErrorHandler.ErrorType.CLOUD_SERVICE_COMPATIBILITY);
                }
            }
        };
        IntentFilter unsupportedFilter =
                new IntentFilter("com.bosch.softtec.cloud.client.sdk.myspin.ACTION_UNSUPPORTED_PROTOCOL_VERSION");
        activity.registerReceiver(unsupportedProtocolReceiver, unsupportedFilter);
    }

    private void registerPackageReceiver(final Activity activity) {
        packageReceiver = new AppListManager.PackageChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // ACTION_PACKAGE_ADDED and ACTION_PACKAGE_REMOVED carry a package: data URI; without this
        // scheme the filter matches neither broadcast.
        filter.addDataScheme("package");
        activity.registerReceiver(packageReceiver, filter);
    }

    /**
     * Matches when any category returned by getRegions() is named exactly "Navigation". An empty
     * set gives false.
     */
    private static boolean isNavigationApp(final AppInfo aApp) {
        final Set<Category> regions = aApp.getRegions();

        for (Category region : regions) {
            if (region.getName().equals("Navigation")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the description with one package string exactly, case-sensitively.
     */
    private static boolean isYandexNavi(final AppInfo aApp) {
        return aApp.getDescription().equals("ru.yandex.yandexnavi");
    }

    /**
     * Returns true only when the license is valid and findMySpinServicePackage returns null. If a
     * package name is found, it is posted to reportErrorMessage; if the license is invalid,
     * USAGE_EXPIRED is posted. Both reports run on the main thread after false has been returned,
     * and reach only a handler registered by then.
     */
    private boolean isSupportedDevice(final Activity activity) {
        if (MySpinUtils.isLicenseValid()) {
            final String servicePackage = MySpinUtils.findMySpinServicePackage(activity);
            if (servicePackage == null) {
                return true;
            }
            // Report the package that was found.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    reportErrorMessage(servicePackage);
                }
            });
        } else {
            // MySpinSDK Usage has expired.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    reportUsageExpired();
                }
            });
        }
        return false;
    }

    /**
     * Both report helpers do nothing when no handler is registered.
     */
    private void reportErrorMessage(final String failureMessage) {
        if (eventListener != null) {
            eventListener.onMessage(failureMessage);
        }
    }

    private void reportUsageExpired() {
        if (eventListener != null) {
            eventListener.onErrorType(ErrorHandler.ErrorType.USAGE_EXPIRED);
        }
    }

    /**
     * Configures the MySpinService with the current app list from the {@link AppListManager}.
     */
    void refreshAppList() {
        // Delegates directly; onResume and setRemoteService call it.
        configureMySpinService();
    }

    /**
     * Informs the stored remote service about changed settings: it gets the settings again, not the
     * whitelist. Without a configured remote service the next configuration brings them.
     */
    void notifySettingsChanged() {
        // The field is read once into a local, so an onServiceLost between the check and the
        // update cannot pass null. From Android Q on, a missing overlay permission also ends the
        // call, as in configureMySpinService.
        final MySpinInitInterface service = remoteService;
        if (service == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(appContext))) {
            return;
        }
        List<AppInfoImpl> mySpinApps = new ArrayList<AppInfoImpl>();
        try {
            for (final AppInfoImpl app : getAppListManager().loadAppList()) {
                // Same filter as configureMySpinService, written as a keep condition. An app stays
                // unless it is a navigation app while navigationBlocked is set, or matches
                // isYandexNavi while yandexBlocked is set.
                if (!(navigationBlocked && isNavigationApp(app)) && !(yandexBlocked && isYandexNavi(app))) {
                    mySpinApps.add(app);
                }
            }
            // Failures loading the list or calling the service are only logged; no handler is
            // told.
            ServiceConfig.updateSettings(service, appContext, mySpinApps, blockScreenManager != null);
        } catch (WrappedKeyboardException | RemoteException e) {
            Log.e("MS-LL:Controller", "MySpinService could not be informed about changed settings", e);
        }
    }

    /**
     * Get the App List Manager instance. Within this instance, you can access the IVI system apps.
     * 
     * @return The App List Manager instance.
     * @throws WrappedKeyboardException if no valid region is set yet.
     */
    public AppListManager getAppListManager() throws WrappedKeyboardException {
        // A new RegionManager is built, and restoreRegion must succeed before the shared
        // AppListManager is returned.
        RegionManager regionManager = new RegionManager(appContext);

        try {
            regionManager.restoreRegion();
            return AppListManager.getInstance(appContext);
        } catch (final UnsupportedRegionException e) {
            Log.w("MS-LL:Controller", "getAppListManager called, but no valid region is set yet.", e);
            throw new WrappedKeyboardException("There is no valid region set yet.", e);
        }
    }

    @Override
    public void addBlockHandler(BlockHandler blockHandler) {
        // Replaces any previous handler; passing null stops all block reports.
        this.launchListener = blockHandler;
    }

    @Override
    public void launchApp(AppInfo app) {
        // The checks run in order (installed, connected according to SdkInfo, not blocked by the
        // accessory flags). The first that fails is reported with its reason and ends the call.
        if (!app.isInstalled()) {
            if (launchListener != null) {
                launchListener.onBlocked(ConnectionBlockReason.APP_NOT_INSTALLED);
            }
            return;
        }

        if (!SdkInfo.getInstance().isConnected()) {
            if (launchListener != null) {
                launchListener.onBlocked(ConnectionBlockReason.NOT_CONNECTED);
            }
            return;
        }

        // Same test as the app list filter, so a blocked app that is still shown is refused here
        // with BLOCKED_TO_AVOID_MALOPERATION.
        if ((navigationBlocked && isNavigationApp(app)) || (yandexBlocked && isYandexNavi(app))) {
            if (launchListener != null) {
                launchListener.onBlocked(ConnectionBlockReason.BLOCKED_TO_AVOID_MALOPERATION);
            }
            return;
        }

        Intent launchIntent = null;
        final PackageManagerExtension packageManager =
                new PackageManagerExtension(appContext.getPackageManager(), appContext.getPackageName());

        // VIRTUAL apps are resolved by activity through their title. WEB apps build their own
        // intent only when they carry a license. Every other state looks up a launch intent for
        // the package given by getDescription().
        switch (app.getInstallState()) {
            case VIRTUAL:
                launchIntent = packageManager.getLaunchIntentForActivity(app.getTitle());
                break;
            case WEB:
                if (app.getLicense() != null) {

                    launchIntent = app.createLaunchIntent(appContext, false);
                }
                break;
            default:
                launchIntent = packageManager.getMySpinLaunchIntentForPackage(app.getDescription());
                break;
        }

        // A WEB app without a license, or a lookup that finds nothing, is reported as
        // APP_NOT_INSTALLED.
        if (launchIntent == null) {
            if (launchListener != null) {
                launchListener.onBlocked(ConnectionBlockReason.APP_NOT_INSTALLED);
            }
            return;
        }

        // The intent is handed to shouldBlock, and a false answer is reported as REJECTED_BY_USER.
        // This method does not start the intent itself.
        if (launchListener != null && !launchListener.shouldBlock(launchIntent)) {
            launchListener.onBlocked(ConnectionBlockReason.REJECTED_BY_USER);
        }

    }

    /**
     * Configure the MySpinService with an updated list of apps and the block screen configuration.
     */
    void configureMySpinService() {
        // Get the apps that may be launched, without the blocked ones.
        List<AppInfoImpl> mySpinApps = new ArrayList<AppInfoImpl>();
        // When no valid region is stored, the failure is logged and configuration continues with
        // an empty list.
        try {
            for (final AppInfoImpl app : getAppListManager().loadAppList()) {
                if ((navigationBlocked && isNavigationApp(app)) || (yandexBlocked && isYandexNavi(app))) {
                    continue;
                }
                mySpinApps.add(app);
            }
        } catch (WrappedKeyboardException e) {
            Log.e("MS-LL:Controller", "MySpinService could not be configured with apps, because region is not set!");
        }

        try {
            // Without a remote service, the KeyboardException below is raised and reported, so
            // every call made before setRemoteService ends in an onException report.
            if (remoteService != null && appContext != null) {
                final boolean blockScreenEnabled = blockScreenManager != null;

                // From Android Q on the overlay permission is checked before configuring the service.
                boolean allowDrawOverlays = true;
                // From Android Q on, the overlay (SYSTEM_ALERT_WINDOW) permission is checked
                // first. Without it, the service is not configured and only a log entry is
                // written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    allowDrawOverlays = Settings.canDrawOverlays(appContext);
                }

                if (allowDrawOverlays) {
                    // Sends the filtered apps, the latest showBlockScreen configuration, whether a
                    // BlockScreenManager exists, and statusCallback.
                    ServiceConfig.configureService(remoteService, appContext, mySpinApps,
                            blockScreenConfiguration, blockScreenEnabled, statusCallback);
                } else {
                    Log.e("MS-LL:Controller", "MySpinService could not be started because the " +
                            "SYSTEM_ALERT_WINDOW permission is not granted");
                }
            } else {
                throw new KeyboardException("Tried to configureMySpinService() but one of the " +
                        "necessary fields was null");
            }
        } catch (RemoteException | KeyboardException e) {
            // Both failure types are posted to the main looper, so the handler's onException runs
            // on the main thread after this method returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    reportException(e);
                }
            });
        }
    }

    private void reportException(final Exception e) {
        if (eventListener != null) {
            eventListener.onException(e);
        }
    }

    /**
     * Collects the analytics data and binds the analytics transmitter service.
     */
    private void startAnalyticsService() {
        // These four values fill every AnalyticsEvent built afterwards. The device name and SDK
        // version come from the info of ControllerAccess's private controller.
        packageName = appContext.getPackageName();
        appId = MySpinUtils.getAppVersion(appContext, packageName);
        deviceName = ControllerAccess.getPrivateController().getInfo().getName();
        deviceVersion = ControllerAccess.getPrivateController().getInfo().getSdkVersion().toString();

        final Intent intent = new Intent(appContext, AnalyticsTransmitterService.class);
        intent.setAction("com.bosch.myspin.INTENT_ACTION_BIND_ANALYTICS_TRANSMITTER_SERVICE");
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives in
        // onServiceConnected, because this controller is passed as the connection.
        appContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(final ComponentName aComponentName, final IBinder aService) {
        // Only an AnalyticsTransmitter is accepted. Queued events are flushed as soon as it is stored.
        if (aService instanceof AnalyticsTransmitter) {
            analyticsService = (AnalyticsTransmitter) aService;
            flushAnalyticsEvents();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName aComponentName) {
        // From here on, sendAnalyticsEvent queues events until the next onServiceConnected.
        analyticsService = null;
    }

    /**
     * Flushes the analytics events.
     */
    private synchronized void flushAnalyticsEvents() {

        // Without a transmitter there is nothing to flush, and the queue is kept as it is.
        if (analyticsService == null) {
            return;
        }

        // Sent events are collected and removed after the loop. The CopyOnWriteArrayList iterator
        // walks a snapshot, so events added during the loop are not visited and stay queued.
        final Set<AnalyticsEvent> set = new HashSet<AnalyticsEvent>();

        for (final AnalyticsEvent event : pendingAnalyticsEvents) {

            sendAnalyticsEvent(event);
            set.add(event);
        }
        // removeAll drops every queued event that is equal to one just sent.
        pendingAnalyticsEvents.removeAll(set);
    }

    /**
     * Sends the given event to the bound analytics transmitter service, or queues it if none is bound.
     * 
     * @param event the event.
     */
    private void sendAnalyticsEvent(final AnalyticsEvent event) {
        // The field is read once, so the null check and onAnalyticsCloudEvent() use the same binder even if
        // onServiceDisconnected runs concurrently.
        final AnalyticsTransmitter service = analyticsService;
        // Example: with no transmitter bound, the START from onResume is queued, and
        // flushAnalyticsEvents sends it once onServiceConnected stores the binder.
        if (service != null) {
            service.onAnalyticsCloudEvent(event);
        } else {
            pendingAnalyticsEvents.add(event);
        }
    }

    /**
     * Gets the notification.
     *
     * @return The notification.
     */
    Notification getNotification() {
        // Returns the notification passed to the constructor, the same one attached to the service
        // in attachWithListener.
        return notification;
    }

}
