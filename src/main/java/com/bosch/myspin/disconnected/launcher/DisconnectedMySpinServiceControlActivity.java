/*
 * Hosts the launcher screen and ties three things together: the WLAN P2P connectivity service, the
 * launcher connection from LauncherManager, and the fragment shown in the single container. When
 * connectivity is requested, the service is started and then bound; onServiceConnected registers
 * connectivityListener, whose events start the launcher or re-send its pending intent. The
 * launcher then reports back through onConnectionStateChanged, onResult, onException and
 * onErrorType, which switch WLAN, swap fragments and raise dialogs. The resumed flag decides
 * whether fragments and dialogs change now or wait for onResume, and pendingFragmentRefresh and
 * reconnectAllowed carry one deferred decision each between callbacks.
 */
package com.bosch.myspin.disconnected.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.common.ActivityStyler;
import com.bosch.myspin.disconnected.common.AppInitializer;
import com.bosch.myspin.disconnected.launcher.common.LauncherCallbacks;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.OverlayPermissionHelper;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.PermissionGroups;
import com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder.LocationFormatter;
import com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder.LocationRequester;
import com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder.notification.VehicleNotifier;
import com.bosch.myspin.disconnected.launcher.notification.ScheduledCloudUpdateService;
import com.bosch.myspin.disconnected.launcher.settings.ModalRegionChangeActivity;
import com.bosch.myspin.keyboardlib.AppConfig;
import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.CloudException;
import com.bosch.myspin.keyboardlib.DisconnectedFragment;
import com.bosch.myspin.keyboardlib.HelpFragment;
import com.bosch.myspin.keyboardlib.KeyboardException;
import com.bosch.myspin.keyboardlib.KeyboardLibInitializer;
import com.bosch.myspin.keyboardlib.MySpinDialog;
import com.bosch.myspin.keyboardlib.NewsException;
import com.bosch.myspin.keyboardlib.ProfileStore;
import com.bosch.myspin.keyboardlib.ServiceAccessException;
import com.bosch.myspin.keyboardlib.ServiceLocator;
import com.bosch.myspin.keyboardlib.UsageTracker;
import com.bosch.myspin.keyboardlib.WlanConnectivityFragment;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AppType;
import com.bosch.myspin.launcherlib.ConnectionStateListener;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.MySpinConnectionState;
import com.bosch.myspin.myspinui.LauncherProvider;
import com.bosch.myspin.myspinui.LauncherProviders;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.wlan.ConnectivityListener;
import com.bosch.myspin.wlan.ConnectivityService;
import com.bosch.myspin.wlan.ConnectivityState;
import com.bosch.myspin.wlan.WlanHelper;
import com.bosch.myspin.wlan.WlanP2PConnectivityService;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The main activity for the disconnected launcher.
 * This activity controls the WLAN connectivity service and the launcher connection.
 */

public class DisconnectedMySpinServiceControlActivity
        extends AppCompatActivity
        implements ServiceConnection, RegionWhitelistManager.Callback, LauncherCallbacks, ConnectionStateListener, LauncherService.ErrorHandler {
    private static final String LOG_TAG = "MySpin:DisconnectedAct.";

    /**
     * Static, so it outlives any single activity instance; it is assigned only in onStart, the
     * first time the launcher reports connected while the field is still null.
     */
    private static UsageTracker sessionTracker;
    private AppSettings settings;
    private ConnectionIndicator connectionIndicator;
    private MySpinDialog regionChangeDialog;
    private MySpinDialog compatibilityDialog;
    /**
     * Cleared by onRetryWifiConnection while a connection is in progress, so the next successful
     * onResult restores it instead of tearing down the connectivity UI.
     */
    private boolean reconnectAllowed = true;
    /**
     * Set in onServiceConnected and nulled in onServiceDisconnected; every use checks it for null
     * because the binding can be absent or lost.
     */
    private ConnectivityService connectivityService;
    /** True once the connectivity service is bound; the binding is released at destroy. */
    private boolean connectivityBound;
    /**
     * True only between onResume and onPause; fragment changes, dialog display and the home-screen
     * launch from a CONNECTED state all depend on it.
     */
    private boolean resumed;
    /**
     * Set when a fragment refresh is requested while paused; onResume repeats
     * refreshFragmentState, which clears it once the LauncherFragment is found.
     */
    private boolean pendingFragmentRefresh;
    /**
     * A non-null value also stops onStart from starting the launcher directly, so after onMessage
     * no new start is made in that path.
     */
    private MySpinDialog exitDialog;
    private MySpinDialog usageExpiredDialog;
    private MySpinDialog permissionDialog;
    private MapView mapView;

    /**
     * Holds the dialog built by showSelectionDialog; onResume shows it again if it exists but is
     * not showing, so a dialog built while paused appears on return.
     */
    private MySpinDialog vehicleFinderDialog;

    /**
     * Listens for connectivity events. Handles triggering the next connection attempt.
     */
    private final ConnectivityListener connectivityListener = new ConnectivityListener.ConnectivityListenerStub() {
        // The state change is posted to the main looper so the launcher's onStart always runs on
        // the UI thread, whatever thread delivered the event; other states are ignored.
        @Override
        public void onConnectivityStateChanged(final ConnectivityState state) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (state == ConnectivityState.CONNECTED) {
                        LauncherManager.getInstance().getLauncher().onStart(DisconnectedMySpinServiceControlActivity.this);
                    }
                }
            });
        }

        // Tears down the connection fragment and service first; a retry is made only when the
        // launcher still reports CONNECTING or CONNECTED.
        @Override
        public void onConnectionStopped() {
            resetConnectivityUi();
            MySpinConnectionState state = LauncherManager.getInstance().getLauncher().getBlockScreen();
            if (state == MySpinConnectionState.CONNECTING || state == MySpinConnectionState.CONNECTED) {
                retryConnection();
            }
        }

        @Override
        public void onRetryWifiConnection() {
            // The launcher connection is destroyed before its state is read; if it still reads
            // CONNECTING or CONNECTED, reconnectAllowed is cleared so the next successful login
            // keeps the UI rather than resetting it.
            LauncherManager.getInstance().getLauncher().onDestroy(DisconnectedMySpinServiceControlActivity.this);
            MySpinConnectionState state = LauncherManager.getInstance().getLauncher().getBlockScreen();
            if (state == MySpinConnectionState.CONNECTING || state == MySpinConnectionState.CONNECTED) {
                reconnectAllowed = false;
                retryConnection();
            }
        }

        // Restarts the connection by firing the launcher's pending intent at this activity; if
        // sending fails, the exception is dropped and nothing further happens here.
        private void retryConnection() {
            PendingIntent pIntent = LauncherManager.createPendingIntent(DisconnectedMySpinServiceControlActivity.this);
            try {
                pIntent.getIntentSender().sendIntent(DisconnectedMySpinServiceControlActivity.this, 0, null, null, null);
            } catch (IntentSender.SendIntentException e){

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before AppSettings is read, since every later step depends on the initialised app
        // state.
        AppInitializer.initialize(this);
        settings = AppSettings.getInstance(getBaseContext());
        connectionIndicator = new ConnectionIndicator(this);
        // The listener added here is removed only at the very end of onDestroy, after
        // super.onDestroy.
        LauncherManager.getInstance().getLauncher().addConnectionListener(this);
        KeyboardLibInitializer.init();

        LauncherManager.getInstance().getLauncher().attachWithListener(this, this);
        // Window features must be requested before setContentView, so this order is required by
        // Android.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.LayoutRes.activityServiceControl);
        setTitle(getResources().getString(ResourceIds.StringRes.activityTitle));
        ActivityStyler.apply(this, ResourceIds.StyleRes.launcherTheme);
        // The extra is removed after use so later reads of getIntent() in this instance no longer
        // see it.
        if (getIntent().hasExtra("com.bosch.myspin.INTENT_EXTRA_APP_UPGRADE_HAS_BEEN_PERFORMED")) {
            requestMissingPermissions();
            getIntent().removeExtra("com.bosch.myspin.INTENT_EXTRA_APP_UPGRADE_HAS_BEEN_PERFORMED");
        }
        // The default comes from settings and AppConfig, an explicit intent extra overrides it,
        // and it is then forced off when the launcher is already CONNECTED; e.g. connectivity
        // enabled, config true, extra false gives false, and extra true with launcher CONNECTED
        // also gives false.
        boolean shouldLaunchInVehicleMode = settings.isConnectivityEnabled()
                                            && AppConfig.getInstance().isLaunchInVehicleMode();
        if (getIntent().hasExtra("com.bosch.myspin.INTENT_EXTRA_LAUNCH_IN_VEHICLE_MODE")) {
            shouldLaunchInVehicleMode = getIntent().getBooleanExtra("com.bosch.myspin.INTENT_EXTRA_LAUNCH_IN_VEHICLE_MODE", false);
            getIntent().removeExtra("com.bosch.myspin.INTENT_EXTRA_LAUNCH_IN_VEHICLE_MODE");
        }
        shouldLaunchInVehicleMode = shouldLaunchInVehicleMode
                && LauncherManager.getInstance().getLauncher().getBlockScreen() != MySpinConnectionState.CONNECTED;
        // Passing true here also calls onConnectivityRequested, which starts the service; because
        // resumed is still false, no connection page is added until onResume finds the service
        // running and adds it.
        showPrimaryFragment(shouldLaunchInVehicleMode);
        ScheduledCloudUpdateService.schedule(this);

        // The map view is created off-screen and gets the saved state; its onDestroy is forwarded
        // from this activity's onDestroy.
        mapView = new MapView(this);
        mapView.onCreate(savedInstanceState);


        // With connectivity and auto-connect on, WLAN is enabled but then marked disabled if the
        // SDK already has a connection; any other combination switches the controller off or
        // disables WLAN.
        if (settings.isConnectivityEnabled()) {
            boolean shouldAutoConnect = settings.isWlanAutoConnect();
            ControllerAccess.getPrivateController().setActive(shouldAutoConnect);
            if (shouldAutoConnect) {
                WlanHelper.enable(this);
                WlanHelper.setEnabled(this, !SdkInfo.getInstance().isConnected());
            } else {
                WlanHelper.disable(this);
            }
        }
        else {
            ControllerAccess.getPrivateController().setActive(false);
            WlanHelper.disable(this);
        }
        // Decides the OEM data app once per creation, after the launcher has been attached above.
        configureOemDataApp();
    }

    /**
     * Only groups with more than one permission are considered, and a group is re-requested in
     * full once any one of its members is already granted; e.g. group {A, B} with A granted and B
     * not yields a request for A and B, while a group with neither granted is skipped.
     */
    private void requestMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();
        for (String[] permissionGroup : PermissionGroups.allPermissionGroups) {
            if (permissionGroup.length > 1) {
                // request the whole group again once any of its permissions is granted
                for (String permission : permissionGroup) {
                    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.addAll(Arrays.asList(permissionGroup));
                        break;
                    }
                }
            }
        }
        if (!missingPermissions.isEmpty()) {
            // toArray fills the pre-sized array, so the request gets exactly the collected
            // permissions.
            String[] missingPermissionArray = new String[missingPermissions.size()];
            missingPermissionArray = missingPermissions.toArray(missingPermissionArray);
            // Request code 0 is used for this request.
            ActivityCompat.requestPermissions(this, missingPermissionArray, 0);
        }
    }

    /**
     * CONNECTING and CONNECTED turn WLAN off; DISCONNECTED saves the vehicle location, refreshes
     * the fragment and offers enabled providers; other states only update the indicator.
     */
    @Override
    public void onConnectionStateChanged(MySpinConnectionState state) {
        boolean showIndicator = false;
        switch (state) {
            case CONNECTING:
            case CONNECTED:
                WlanHelper.setEnabled(this, false);
                break;
            case DISCONNECTED:
                if (AppConfig.getInstance().shouldSaveVehicleLocation()) {
                    saveVehicleLocation();
                }
                if (AppConfig.getInstance().isFragmentRefreshEnabled() && LauncherProviders.hasPendingChanges()) {
                    refreshFragmentState();
                }
                // Every enabled provider is collected, so the dialog appears after each disconnect
                // whenever at least one provider is enabled.
                List<LauncherProvider> newApps = getEnabledEntries();
                if (!newApps.isEmpty()) {
                    showSelectionDialog(newApps);
                }
                break;
        }
        // The indicator is shown only for CONNECTED, and the home screen is started only if the
        // activity is also in the foreground.
        if (state == MySpinConnectionState.CONNECTED) {
            showIndicator = true;
        }
        if (connectionIndicator != null) connectionIndicator.setConnected(showIndicator);
        if (showIndicator && resumed) {
            launchHomeScreen();
        }
    }

    private void launchHomeScreen() {
        // An implicit intent by action, so whichever component handles that action opens; the
        // extra marks the launch as coming from a runtime state change.
        final Intent intent = new Intent("com.bosch.myspin.INTENT_LAUNCHER_HOME");
        intent.putExtra("com.bosch.myspin.EXTRA_IS_INITIATED_BY_RUNTIME_STATE", true);
        startActivity(intent);
    }

    private void saveVehicleLocation() {
        final Activity activity = this;
        // The callback fires once, when a location is found; nothing here handles the case where
        // none arrives.
        LocationRequester.requestSingleLocation(this, new LocationRequester.LocationCallback() {
            @Override
            public void onLocationFound(Location location) {
                // Casting to float keeps about seven significant digits; for values up to 180
                // degrees the step is at most about 1.5e-5 degrees.
                final float latitude = (float) location.getLatitude();
                final float longitude = (float) location.getLongitude();
                // Current time in milliseconds since the epoch, the same value
                // System.currentTimeMillis would give.
                final long timestamp = Calendar.getInstance().getTime().getTime();
                // Falls back to the generic address string when LocationFormatter returns null.
                String address = getString(ResourceIds.StringRes.unknownVehicleAddress);
                String formatted = LocationFormatter.getAddress(location, activity);
                if (formatted != null) {
                    address = formatted;
                }
                settings.setVehicleLatitude(latitude);
                settings.setVehicleLongitude(longitude);
                settings.setVehicleAddress(address);
                settings.setVehicleTime(timestamp);
                // The valid flag is set after all fields are written; the vehicle name is cleared
                // because it belonged to the previous saved location.
                settings.setVehicleLocationValid(true);
                settings.setVehicleName(null);
                VehicleNotifier.setVisible(activity, false);
            }
        });
    }

    private List<LauncherProvider> getEnabledEntries() {
        List<LauncherProvider> entries = new ArrayList<>();
        // Filters the full provider list down to those whose isEnabled is true, keeping their
        // order.
        for (LauncherProvider provider : LauncherProviders.getProviders(this)) {
            if (provider.isEnabled()) {
                entries.add(provider);
            }
        }
        return entries;
    }

    private void showSelectionDialog(final List<LauncherProvider> listedProviders) {
        // A new dialog is built only when none exists or the old one is hidden; a dialog already
        // on screen is left alone and the new list is ignored.
        if (vehicleFinderDialog == null || !vehicleFinderDialog.isShowing()) {
            vehicleFinderDialog = new MySpinDialog(
                    this,
                    true,
                    ResourceIds.StringRes.newAppsDialogTitle,
                    ResourceIds.StringRes.newAppsDialogMessage,
                    ResourceIds.StringRes.newAppsDialogConfirm,
                    ResourceIds.StringRes.newAppsDialogCancel);
            vehicleFinderDialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The null check ignores a second click after the field has been cleared by
                    // the first.
                    if (vehicleFinderDialog != null) {
                        updateFragmentSelection(listedProviders);
                        vehicleFinderDialog.dismiss();
                        vehicleFinderDialog = null;
                        LauncherProviders.clearPendingChanges(DisconnectedMySpinServiceControlActivity.this);
                    }
                }
            });
            // Cancelling still clears pending provider changes, so the same prompt is not raised
            // again for them.
            vehicleFinderDialog.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vehicleFinderDialog.dismiss();
                    vehicleFinderDialog = null;
                    LauncherProviders.clearPendingChanges(DisconnectedMySpinServiceControlActivity.this);
                }
            });
            // While paused the dialog is only built; onResume shows it later.
            if (resumed && !vehicleFinderDialog.isShowing()) {
                vehicleFinderDialog.show();
            }
        }
    }

    private void updateFragmentSelection(final List<LauncherProvider> listedProviders){
        Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.fragmentContainer);
        // The menu is updated only when the container holds an attached LauncherFragment;
        // otherwise the selection is dropped.
        if (fragment instanceof LauncherFragment && fragment.isAdded()) {
            ((LauncherFragment)fragment).showMenuItems(listedProviders);
        }
    }

    private void refreshFragmentState() {
        // When resumed but no attached LauncherFragment is found, pendingFragmentRefresh keeps its
        // previous value.
        if (resumed) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.fragmentContainer);
            if (fragment instanceof LauncherFragment && fragment.isAdded()) {
                ((LauncherFragment)fragment).showSettings();
                pendingFragmentRefresh = false;
            }
        }
        else {
            pendingFragmentRefresh = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is delegated to LauncherFragment or HelpFragment and falls through to the default
        // only when they do not consume it; any other fragment, or none, swallows the press.
        Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.fragmentContainer);
        if (fragment != null && fragment.isAdded()) {
            if (fragment instanceof LauncherFragment) {
                boolean consumed = ((LauncherFragment)fragment).goBack();
                if (!consumed) {
                    super.onBackPressed();
                }
            } else if (fragment instanceof HelpFragment) {
                boolean consumed = ((HelpFragment)fragment).handleBackPressed();
                if (!consumed) {
                    super.onBackPressed();
                }
            }
        }
    }

    private void showPrimaryFragment(boolean showListAfterStartup) {
        // replace removes whatever the container holds, including a connection fragment, and
        // commits asynchronously.
        getSupportFragmentManager().beginTransaction()
                .replace(ResourceIds.IdRes.fragmentContainer, LauncherFragment.newInstance(showListAfterStartup)).commit();
        if (showListAfterStartup) {
            onConnectivityRequested();
        }
    }

    @Override
    public void onStart() {
        // The direct launcher start and the overlay-permission dialog apply only when connectivity
        // is disabled and no exit dialog exists; with connectivity enabled the launcher is started
        // by the connectivity listener instead.
        super.onStart();
        if (!settings.isConnectivityEnabled() && exitDialog == null) {
            LauncherManager.getInstance().getLauncher().onStart(this);
            if (OverlayPermissionHelper.needsOverlayPermission(this)) {
                if (permissionDialog == null || !permissionDialog.isShowing()) {
                    permissionDialog = OverlayPermissionHelper.showOverlayPermissionDialog(this);
                }
            }
        }

        // Detaches on every start; onDestroy attaches again.
        LauncherManager.getInstance().getLauncher().detach(this);
        boolean connected = LauncherManager.getInstance().getLauncher().isConnected();
        if (connected && sessionTracker == null) {
            sessionTracker = new UsageTracker();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Activity onStop is forwarded to the launcher's onPause.
        LauncherManager.getInstance().getLauncher().onPause(this);
    }

    @Override
    protected void onDestroy() {

        // The service is stopped only when connectivity is enabled, the launcher is not CONNECTED,
        // the service is running and its interface is bound, so an active connection survives the
        // activity.
        if (settings.isConnectivityEnabled()
                && LauncherManager.getInstance().getLauncher().getBlockScreen() != MySpinConnectionState.CONNECTED
                && isConnectivityServiceRunning()
                && connectivityService != null) {
            try {
                // The listener is unregistered first so the service no longer holds this
                // activity's listener after it is destroyed.
                connectivityService.unregisterConnectivityChangeListener(connectivityListener.asBinder());
            } catch (final RemoteException e) {
                Log.e(LOG_TAG, "onDestroy() -  Can't remove listener: " + e);
            }
            stopConnectivityService();
        }
        // Unbinding is needed once any bindService succeeded; this runs even when the service
        // itself was left running.
        if (connectivityBound) {
            unbindService(this);
        }
        LauncherManager.getInstance().getLauncher().attach(this);
        mapView.onDestroy();
        super.onDestroy();
        // Removed after super.onDestroy, so state callbacks can still arrive during teardown.
        LauncherManager.getInstance().getLauncher().removeConnectionListener(this);
    }

    /**
     * The reason text is not used; the dialog's button finishes the activity, and any
     * overlay-permission dialog is dismissed to avoid stacking dialogs.
     */
    @Override
    public void onMessage(String loginFailedReason) {
        if (exitDialog == null || !exitDialog.isShowing()) {
            exitDialog = new MySpinDialog(this, false, ResourceIds.StringRes.exitDialogTitle, ResourceIds.StringRes.exitDialogMessage);
            exitDialog.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (exitDialog != null) {
                        exitDialog.dismiss();
                        exitDialog = null;
                    }
                    finish();
                }
            });
            dismissPermissionDialog();
        }
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    @Override
    public void onErrorType(LauncherService.ErrorHandler.ErrorType type) {
        // A null type is ignored; each recognised type is checked independently.
        if (type != null) {
            if (type.equals(LauncherService.ErrorHandler.ErrorType.CLOUD_SERVICE_COMPATIBILITY)
                    && connectionIndicator != null) {
                connectionIndicator.showCompatibilityError();
            }
            if (type.equals(LauncherService.ErrorHandler.ErrorType.USAGE_EXPIRED)) {
                showUsageExpiredDialog();
            }
        }
    }

    @Override
    public void onResume() {
        // The region callback is set before super.onResume and removed in onPause, so region
        // events are only taken while in the foreground.
        RegionWhitelistManager.getInstance().setCallback(this);
        super.onResume();
        LauncherManager.getInstance().getLauncher().onResume(this);
        // If the SDK already reports a connection on resume, the home screen is opened here, since
        // the state-change path only launches it while resumed.
        if (SdkInfo.getInstance().isConnected()) {
            Log.w(LOG_TAG, "onResume(): manual trigger of connected activity - was the phone locked during the connection?");
            launchHomeScreen();
        }
        if (vehicleFinderDialog != null && !vehicleFinderDialog.isShowing()) {
            vehicleFinderDialog.show();
        }
        // Set after the dialog is re-shown and before the connectivity checks, which depend on it
        // through onConnectivityRequested.
        resumed = true;
        // A stale connection page is removed when the service is no longer running; when it is
        // running but its page is missing, onConnectivityRequested adds the page again.
        if (settings.isConnectivityEnabled() && !isConnectivityServiceRunning()) {
            resetConnectivityUi();
        }
        else if (settings.isConnectivityEnabled() && !isConnectionFragmentShown()) {
            onConnectivityRequested();
        }
        if (AppConfig.getInstance().isFragmentRefreshEnabled() && pendingFragmentRefresh) {
            refreshFragmentState();
        }
    }

    private void showUsageExpiredDialog() {
        if (usageExpiredDialog == null || !usageExpiredDialog.isShowing()) {
            // Rebuilt only when none exists or the previous one is hidden, so repeated
            // USAGE_EXPIRED errors show a single dialog.
            usageExpiredDialog = new MySpinDialog(this, true, ResourceIds.StringRes.usageExpiredTitle, ResourceIds.StringRes.usageExpiredMessage);
            usageExpiredDialog.showModal();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LauncherManager.getInstance().getLauncher().attachWithIntent(this, intent);
        // setIntent makes getIntent return the new intent; the vehicle-mode extra then replaces
        // the primary fragment, without the settings and connection-state checks that onCreate
        // applies.
        this.setIntent(intent);
        if (getIntent().hasExtra("com.bosch.myspin.INTENT_EXTRA_LAUNCH_IN_VEHICLE_MODE")) {
            final boolean loadList = getIntent().getBooleanExtra("com.bosch.myspin.INTENT_EXTRA_LAUNCH_IN_VEHICLE_MODE", false);
            getIntent().removeExtra("com.bosch.myspin.INTENT_EXTRA_LAUNCH_IN_VEHICLE_MODE");
            showPrimaryFragment(loadList);
        }
    }

    @Override
    protected void onPause() {
        // Launcher onStop is called before super.onPause, and resumed is cleared last.
        RegionWhitelistManager.getInstance().removeCallback(this);
        LauncherManager.getInstance().getLauncher().onStop(this);
        super.onPause();
        if (connectionIndicator != null) connectionIndicator.pause();
        resumed = false;
    }

    @Override
    public void onException(Throwable throwable) {

        // WrappedKeyboardException is tested first, so it takes the region path even if it is also
        // a KeyboardException; other throwable types are ignored.
        if (throwable instanceof WrappedKeyboardException) {
            onRegionNotSupported();
        } else if (throwable instanceof RemoteException) {
            Log.e(LOG_TAG, "onConnectionError: ", throwable);
        } else {
            if (throwable instanceof KeyboardException) {
                Log.w(LOG_TAG, "Connection could not be established: " + throwable.getMessage());
            }
        }
    }

    @Override
    public void onResult(boolean isLoginOk) {
        // A successful login normally tears down the connectivity UI. Right after
        // onRetryWifiConnection it only restores reconnectAllowed.
        if (isLoginOk && settings.isConnectivityEnabled()) {
            if (reconnectAllowed) {
                resetConnectivityUi();
            } else {
                reconnectAllowed = true;
            }
        }
        // With auto-connect on, a good login disables WLAN and marks it connected; a failed one
        // re-enables WLAN.
        if (settings.isWlanAutoConnect()) {
            WlanHelper.setEnabled(this, !isLoginOk);
            WlanHelper.setConnected(isLoginOk);
        }
        // On a failed login the bound service is asked to retry; a lost binding only logs the
        // error.
        if (!isLoginOk && settings.isConnectivityEnabled() && connectivityService != null) {
            try {
                connectivityService.retryConnection();
            } catch (final RemoteException e) {
                Log.e(LOG_TAG, "Connectivity service no longer bound => Retry failed");
            }
        }
    }

    @Override
    public void onConnectivityReset() {
        resetConnectivityUi();
    }

    private boolean isConnectivityServiceRunning() {
        // checks whether the WLAN P2P connectivity service is running
        final Object object = getSystemService(Context.ACTIVITY_SERVICE);
        // The instanceof test also covers a null system service, which then reports not running.
        if (object instanceof ActivityManager) {
            for (final ActivityManager.RunningServiceInfo service : ((ActivityManager) object).getRunningServices(Integer.MAX_VALUE)) {
                if (WlanP2PConnectivityService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void resetConnectivityUi() {
        // The service is stopped and the launcher connection destroyed before the fragment is
        // touched.
        stopConnectivityService();
        LauncherManager.getInstance().getLauncher().onDestroy(this);

        if (isConnectionFragmentShown()) {
            removeConnectionFragment();
            // Pending transactions are executed so the lookup below finds the LauncherFragment
            // that sat under the removed connection fragment, not the one being removed.
            getSupportFragmentManager().executePendingTransactions();
            Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.fragmentContainer);
            if (fragment instanceof LauncherFragment && fragment.isAdded()) {
                ((LauncherFragment)fragment).refreshList();
            }
        }
    }

    @Override
    public void onConnectivityRequested() {
        // The service is started even while paused; only the page change waits for resumed, and
        // setup state picks the help page or the disconnected page.
        startConnectivityService();
        if (resumed) {
            if (!settings.isSetupComplete()) {
                showHelpPage();
            }
            else {
                showDisconnectedPage();
            }
        }
    }

    @Override
    public void showHelpPage() {
        replaceFragment(new HelpFragment());
    }

    @Override
    public void showDisconnectedPage() {
        replaceFragment(new DisconnectedFragment());
    }

    @Override
    public void onConnectivityDisabled() {
        // WLAN is switched off before the service is asked to stop.
        WlanHelper.setEnabled(this, false);
        stopConnectivityService();
    }

    @Override
    public void onConnectivityEnabled() {
        WlanHelper.setEnabled(this, true);
        startConnectivityService();
    }

    /**
     * Unlike replace, this removes only a current WlanConnectivityFragment, so the
     * LauncherFragment underneath stays and the new page is added on top of it.
     */
    private void replaceFragment(WlanConnectivityFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment current = getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.fragmentContainer);
        // A fragment whose state is already saved is not removed, so in that case both pages
        // remain in the container.
        if (current instanceof WlanConnectivityFragment && current.isAdded() && !current.isStateSaved()) {
            transaction.remove(current);
        }
        transaction.add(ResourceIds.IdRes.fragmentContainer, fragment);
        transaction.commit();
    }

    private void removeConnectionFragment() {
        Fragment current = getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.fragmentContainer);
        // Only an attached connection page with unsaved state is removed; a LauncherFragment is
        // never removed here.
        if (current instanceof WlanConnectivityFragment && current.isAdded() && !current.isStateSaved()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(current);
            transaction.commit();
        }
    }

    private boolean isConnectionFragmentShown() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.fragmentContainer);
        // A page whose state is already saved counts as not shown, so onResume re-requests
        // connectivity and adds a fresh page.
        return (fragment instanceof WlanConnectivityFragment) && fragment.isAdded() && !fragment.isStateSaved();
    }

    private void startConnectivityService() {
        final Intent intent = new Intent(this, WlanP2PConnectivityService.class);
        final boolean isServiceRunning = isConnectivityServiceRunning();
        // The service is started only when it is not already running; from Android O on, a
        // background-started service must be a foreground service.
        if (!isServiceRunning) {
            intent.setAction(WlanP2PConnectivityService.ACTION_START);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        // Flags 0 leave out BIND_AUTO_CREATE, so the binding relies on the start above; the
        // or-assignment keeps connectivityBound true once any bind succeeds, so onDestroy unbinds.
        connectivityBound |= bindService(intent, this, 0);
    }

    private void stopConnectivityService() {
        if (isConnectivityServiceRunning()) {
            final Intent intent = new Intent(this, WlanP2PConnectivityService.class);
            intent.setAction(WlanP2PConnectivityService.ACTION_STOP);
            // Stopping is requested by sending ACTION_STOP through startService, and only when the
            // service is running; the binding is left in place.
            startService(intent);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface can return null, in which case no listener is registered and
        // connectivityService stays null.
        connectivityService = ConnectivityService.ConnectivityServiceStub.asInterface(service);
        if (connectivityService != null) {
            try {
                connectivityService.registerConnectivityChangeListener(connectivityListener.asBinder());
            } catch (final RemoteException e) {
                Log.e(LOG_TAG, "onServiceConnected() - Can't add listener: " + e);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The unregister is attempted even though the service is gone; the field is cleared in
        // finally whether or not that call throws.
        try {
            if (connectivityService != null) {
                connectivityService.unregisterConnectivityChangeListener(connectivityListener.asBinder());
            }
        } catch (final RemoteException e) {
            Log.e(LOG_TAG, "onServiceDisconnected() -  Can't remove listener: " + e);
        } finally {
            connectivityService = null;
        }
    }

    @Override
    public void onBindingDied(ComponentName name) {
    }

    @Override
    public void onRegionNotSupported() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The dialog is reused unless it was built for a different default locale, so its
                // text follows a language change.
                if (regionChangeDialog == null || !regionChangeDialog.getLocale().equals(Locale.getDefault())) {
                    final int desc = ResourceIds.StringRes.regionNotSupportedTitle;
                    final int message = ResourceIds.StringRes.regionNotSupportedMessage;
                    regionChangeDialog = new MySpinDialog(DisconnectedMySpinServiceControlActivity.this, false, desc, message);
                }
                // The button opens the region change activity in modal mode with a slide-in
                // animation and then dismisses the dialog.
                if (!regionChangeDialog.isShowing()) {
                    final MySpinDialog regionDialog = regionChangeDialog;
                    regionDialog.setButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent(getApplicationContext(), ModalRegionChangeActivity.class);
                            intent.putExtra("MODAL_MODE_EXTRA_KEY", "MODAL_MODE_EXTRA_REGION");
                            startActivity(intent);
                            overridePendingTransition(ResourceIds.AnimRes.modalSlideIn, 0);
                            regionDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onUpdateError() {
        // Posted to the UI thread because dialogs must be built and changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same locale check as the region dialog: it is rebuilt only when missing or built
                // under another default locale.
                if (compatibilityDialog == null || !compatibilityDialog.getLocale().equals(Locale.getDefault())) {
                    final int sw = ResourceIds.StringRes.updateErrorTitle;
                    final int msg = ResourceIds.StringRes.updateErrorMessage;
                    compatibilityDialog = new MySpinDialog(DisconnectedMySpinServiceControlActivity.this,true, sw, msg);
                }
                if (!compatibilityDialog.isShowing()) {
                    final MySpinDialog currentDialog = compatibilityDialog;
                    currentDialog.setButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    private void configureOemDataApp() {
        // Acts only when no OEM package is stored, preferences are unlocked and no OEM app is set;
        // the locator's package then chooses reset, lookup or clear.
        if (isOemDataAppUnset()) {
            if(ServiceLocator.getInstance().getOemPackageName() != null) {
                // When the configured OEM package is this app itself, launcher preferences are
                // reset instead of pointing at an app.
                if(ServiceLocator.getInstance().getOemPackageName().equals(this.getPackageName())) {
                    resetOemDataApp();
                }
                else {
                    setOemDataAppByPackage();
                }
            } else {
                clearOemDataApp() ;
            }
        }
    }

    private void clearOemDataApp() {
        final LauncherService launcher = LauncherManager.getInstance().getLauncher();
        try {
            // Passing null clears the stored OEM app; failures are only logged.
            launcher.getPreferences().setOemApp(null);
        } catch (WrappedKeyboardException | ServiceAccessException | NewsException | CloudException e) {
            Log.e(LOG_TAG, "setOemDataApp Error: " + e);
        }
    }

    private void setOemDataAppByPackage() {
        final LauncherService launcher = LauncherManager.getInstance().getLauncher();
        try {
            // The first NATIVE app whose description equals the OEM package name, ignoring case,
            // is stored and ends the search; if storing it fails the loop tries later matches, and
            // with no stored match the OEM app is cleared.
            List<AppInfo> list = launcher.getAppList().getAllApps();
            for (AppInfo current : list) {
                if (current.getAppType() == AppType.NATIVE) {
                    if (current.getDescription().equalsIgnoreCase(ServiceLocator.getInstance().getOemPackageName())) {
                        try {
                            launcher.getPreferences().setOemApp(current);
                            return;
                        } catch (ServiceAccessException | NewsException | CloudException e) {
                            Log.e(LOG_TAG, "setOemDataApp Error: " + e);
                        }
                    }
                }
            }
            clearOemDataApp();
        } catch (WrappedKeyboardException e) {
            Log.e(LOG_TAG, "getAppListManager() Error: " + e);
        }
    }

    private boolean isOemDataAppUnset() {
        final String packageName = ProfileStore.getInstance(this).getOemPackage();
        final LauncherService launcher = LauncherManager.getInstance().getLauncher();
        // Unset means all three hold together: no stored package in ProfileStore, preferences not
        // locked, and no OEM app chosen.
        return (packageName == null
                && !launcher.getPreferences().isLocked()
                && launcher.getPreferences().getOemApp() == null);
    }

    private void resetOemDataApp() {
        // Resets the launcher preferences as a whole, not only the OEM app entry.
        LauncherManager.getInstance().getLauncher().getPreferences().reset();
    }
}
