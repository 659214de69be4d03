package com.bosch.myspin.launcherlib.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.IconCache;
import com.bosch.myspin.keyboardlib.KeyboardException;
import com.bosch.myspin.keyboardlib.MySpinInitInterface;
import com.bosch.myspin.keyboardlib.ServiceConfigException;
import com.bosch.myspin.keyboardlib.ServiceLocator;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AppType;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.ResourceIds;
import com.bosch.myspin.serverimpl.whitelist.PackageDescriptor;
import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serverimpl.whitelist.PackageManagerExtension;
import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the configuration that is passed to the mySPIN-service.
 */
class ServiceConfig {

    /**
     * The ids of all vehicle data the launcher requests from the server.
     */
    private static final Set<Long> vehicleDataIds = new HashSet<Long>();

    /**
     * Add vehicle data ids for providing to the server
     *
     * @param vehicleData an array of the vehicle data ids
     */
    static void addVehicleDataIds(final long[] vehicleData) {
        // Ids stay in the static set for the process lifetime and are sent with every later
        // configuration; duplicates collapse.
        for (long id : vehicleData) {
            vehicleDataIds.add(id);
        }
    }

    /**
     * Configure the connected mySPIN-service.
     *
     * @param service the {@link MySpinInitInterface} of the MySpinService
     * @param context the current {@link Context}
     * @param appList the current {@link List} of {@link AppInfoImpl}s
     * @param screenInfo The initial {@link ConnectedScreenInfo}
     * @param shouldWorkOverLock Whether the MainActivity shall work over the
     *            lockscreen.
     * @param listener A listener to get notified with the list of apps, may be null.
     * @throws RemoteException if the service cannot be reached
     */
    static void configureService(final MySpinInitInterface service, final Context context,
            final List<AppInfoImpl> appList, final ConnectedScreenInfo screenInfo,
            final boolean shouldWorkOverLock, final LauncherService.AppListListener listener) throws RemoteException {
        if (listener != null) {
            // The listener gets a copy and is notified before any remote call, so it is informed
            // even if one of those calls throws.
            listener.onAppListChanged(new ArrayList<AppInfo>(appList));
        }

        List<com.bosch.myspin.serverimpl.whitelist.PackageInfo> packageInfoList =
                new ArrayList<com.bosch.myspin.serverimpl.whitelist.PackageInfo>();
        for (AppInfoImpl app : appList) {
            packageInfoList.add(app.getPackageInfo(context));
        }
        // The launcher is always appended, so it is whitelisted even when appList is empty.
        packageInfoList.add(createLauncherPackageInfo(context));
        List<List<com.bosch.myspin.serverimpl.whitelist.PackageInfo>> infoList =
                PackageManagerExtension.divideWhitelistIntoParts(packageInfoList);
        // A null result sends no whitelist; otherwise every part is a separate remote call.
        if (infoList != null) {
            for (List<com.bosch.myspin.serverimpl.whitelist.PackageInfo> infoParts : infoList) {
                service.addWhitelistedApps(infoParts);
            }
        }

        if (screenInfo == null) {
            // Without screen info the default menu layout is used, with a null title.
            ConnectedScreenConfiguration screenConfig = createScreenConfiguration(context);
            service.configureConnectedScreen(screenConfig, null);
        } else {
            service.configureConnectedScreen(screenInfo.getScreenConfiguration(), screenInfo.getTitle());
        }

        // Sent after the whitelist and the screen configuration.
        service.startMySpinService(createServiceBundle(context, appList, shouldWorkOverLock));
    }

    /**
     * Informs the configured mySPIN-service of changed settings: the settings bundle again, without
     * whitelist and screen configuration.
     *
     * @param service the {@link MySpinInitInterface} of the MySpinService
     * @param context the current {@link Context}
     * @param appList the current {@link List} of {@link AppInfoImpl}s
     * @param shouldWorkOverLock Whether the MainActivity shall work over the lockscreen.
     * @throws RemoteException if the service cannot be reached
     */
    static void updateSettings(final MySpinInitInterface service, final Context context,
            final List<AppInfoImpl> appList, final boolean shouldWorkOverLock) throws RemoteException {
        service.startMySpinService(createServiceBundle(context, appList, shouldWorkOverLock));
    }

    /**
     * Create a {@link Bundle} with the Launcher configuration, the apps to show
     * and other settings.
     *
     * @param context The {@link Context}
     * @param appList The list of apps to show
     * @param isLockScreenSupported boolean shows if App wants to be more active above lockscreen
     * @return {@link Bundle} that should be set with
     *         {@link MySpinInitInterface#startMySpinService(Bundle)}
     */
    private static Bundle createServiceBundle(final Context context, final List<AppInfoImpl> appList,
            final boolean isLockScreenSupported) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.bosch.myspin.EXTRA_LAUNCHER_INTENT", new Intent(
                "com.bosch.myspin.INTENT_LAUNCHER_HOME"));

        // Add keyboards to bundle
        bundle.putStringArrayList("com.bosch.myspin.EXTRA_ALLOWED_KEYBOARDS",
                KeyboardRegistry.getPreferredKeyboardIds(context));

        // The flag is the inverse of whether embedded navigation is allowed.
        bundle.putBoolean("com.bosch.myspin.EXTRA_DISABLE_EMBEDDED_NAVIGATION",
                !ServiceLocator.getInstance().isEmbeddedNavigationAllowed());
        bundle.putBoolean("com.bosch.myspin.EXTRA_SHOULD_WORK_OVER_LOCK", isLockScreenSupported);
        bundle.putBoolean("com.bosch.myspin.EXTRA_SHOULD_TURN_SCREEN_ON", false);

        int appSet = new WhitelistManager(context).getCurrentWhitelist().getVersionCode();
        // Bit 0 marks trial and bit 1 demo. Demo only gives 1, trial only gives 2, both or neither
        // give 0, e.g. version code 5 (binary 101) gives 2 and 3 gives 0.
        boolean isTrialMode = (appSet & 1) == 1;
        boolean isDemoMode = (appSet & 2) == 2;
        if (isDemoMode && !isTrialMode) {
            bundle.putInt("com.bosch.myspin.EXTRA_AUTO_START_APP_CONDITION", 1);
        } else if (!isDemoMode && isTrialMode) {
            bundle.putInt("com.bosch.myspin.EXTRA_AUTO_START_APP_CONDITION", 2);
        } else {
            bundle.putInt("com.bosch.myspin.EXTRA_AUTO_START_APP_CONDITION", 0);
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            android.content.pm.PackageInfo packageInfo =
                    packageManager.getPackageInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            // If several activities carry the webapp meta-data, the last one listed wins.
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (activityInfo.metaData != null && activityInfo.name != null) {
                    String webAppAttr = activityInfo.metaData.getString("com.bosch.myspin.webapp");
                    if (webAppAttr != null) {
                        bundle.putString("com.bosch.myspin.EXTRA_HTML_CONTAINER_CLASS_NAME", activityInfo.name);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only logged; the bundle is sent without the container class name.
            Log.e("MS-LL:ServiceConfig.", "WebApp classname could not be resolved from manifest", e);
        }

        String favoriteNavigation = getFavoriteNavigationPackage(context);

        if (favoriteNavigation != null && !favoriteNavigation.isEmpty()) {
            bundle.putString("com.bosch.myspin.EXTRA_FAVORITE_NAVIGATION", favoriteNavigation);
        }

        if (ServiceLocator.getInstance().isAutoStartEnabled()) {
            try {
                AppInfo autoApp =
                        LauncherManager.getInstance().getLauncher().getPreferences().findApp();

                // Auto-start is set only when the chosen app's description matches a package name
                // in appList.
                if (autoApp != null) {
                    boolean isInWhitelist = false;
                    for (AppInfoImpl app : appList) {
                        if (app.getPackageName().equals(autoApp.getDescription())) {
                            isInWhitelist = true;
                            break;
                        }
                    }
                    if (isInWhitelist) {
                        PackageManagerExtension packageManagerExtension =
                                new PackageManagerExtension(context.getPackageManager(), context.getPackageName());

                        Intent intent;
                        // A virtual app is started by its title as activity and a web app in the
                        // container activity; only these two are marked as started by runtime state.
                        if (AppType.VIRTUAL.equals(autoApp.getInstallState())) {
                            intent = packageManagerExtension
                                    .getLaunchIntentForActivity(autoApp.getTitle());
                            intent.putExtra("com.bosch.myspin.EXTRA_IS_INITIATED_BY_RUNTIME_STATE", true);
                        } else if (AppType.WEB.equals(autoApp.getInstallState())) {
                            intent = autoApp.createLaunchIntent(context, false);
                            intent.putExtra("com.bosch.myspin.EXTRA_IS_INITIATED_BY_RUNTIME_STATE", true);
                        } else {
                            intent = packageManagerExtension
                                    .getMySpinLaunchIntentForPackage(autoApp.getDescription());
                        }
                        bundle.putParcelable("com.bosch.myspin.EXTRA_AUTO_START_APP", intent);
                    }
                }
            } catch (ServiceConfigException e) {
                // The auto-start extra is left out and the rest of the bundle stays intact.
                Log.i("MS-LL:ServiceConfig.", "createServiceBundle: App auto start not allowed. ", e);
            }
        }

        String oemDataApp = getOemDataAppPackage(context);
        if (oemDataApp != null && !oemDataApp.isEmpty()) {
            bundle.putString("com.bosch.myspin.EXTRA_OEM_DATA_APP", oemDataApp);
        }
        return bundle;
    }

    /**
     * Creates the {@link PackageInfo} for the Launcher itself.
     *
     * @param context A {@link Context} to get additional info
     * @return The created {@link PackageInfo}
     */
    private static com.bosch.myspin.serverimpl.whitelist.PackageInfo createLauncherPackageInfo(
            final Context context) {
        PackageDescriptor.Builder builder = new PackageDescriptor.Builder();
        builder.setEnabled(true);
        builder.setVehicleData(createVehicleDataContainers());
        builder.setAllowedIds(Arrays.asList(1, 2, 3));
        builder.setSkipCheck(true);
        String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        builder.setActivityName(label);
        // The car is told the label as the name in the device language.
        builder.setParameters(Collections.singletonMap(context.getResources().getConfiguration().locale.getLanguage(), label));
        builder.setIconPath(IconCache.getInstance().getIconFile(context, null,
                context.getApplicationInfo().loadIcon(context.getPackageManager()), context.getPackageName(),
                ControllerAccess.getControllerImpl().getWhitelistImpl()));
        builder.setPriority(0);
        return new PackageInfo(context.getPackageName(), context.getPackageName(), builder.build());
    }

    /**
     * Create the {@link VehicleDataContainer} for the
     * {@link #createLauncherPackageInfo(Context)}.
     *
     * @return The created {@link VehicleDataContainer}s
     */
    private static List<VehicleDataContainer> createVehicleDataContainers() {
        // Ids 1, 2 and 3 are added to the shared set, so they stay in it for later calls as well;
        // HashSet iteration leaves the container order unspecified.
        vehicleDataIds.add(1L);
        vehicleDataIds.add(2L);
        vehicleDataIds.add(3L);

        List<VehicleDataContainer> vehicleDataContainers = new ArrayList<VehicleDataContainer>();
        for (long id : vehicleDataIds) {
            VehicleDataContainer vehicleDataContainer =
                    new VehicleDataContainer(false, id);
            vehicleDataContainers.add(vehicleDataContainer);
        }

        return vehicleDataContainers;
    }

    /**
     * Create the {@link ConnectedScreenConfiguration} for the mySpin-server.
     *
     * @param context {@link Context} of the application
     * @return The configuration which should be used while connection with the
     *         mySpin-system.
     */
    private static ConnectedScreenConfiguration createScreenConfiguration(final Context context) {
        ConnectedScreenConfiguration screenConfig;
        RemoteViews bettViews = new RemoteViews(context.getPackageName(), ResourceIds.Menu.bett_menu);
        bettViews.setImageViewResource(ResourceIds.id.menu_exit, ResourceIds.Drawable.btc_power);

        screenConfig = new ConnectedScreenConfiguration.Builder().setRemoteViews(bettViews).build();

        return screenConfig;
    }

    /**
     * Gets the key of the selected App that should used to handle OEM
     * data requests from other Apps
     *
     * @param context to get the package name of the launcher
     * @return The key of the selected App that should used to handle OEM
     *         data as {@link String}
     */
    private static String getOemDataAppPackage(final Context context) {
        String oemDataApp = null;
        // The launcher as OEM data app takes precedence over any selected app; for a virtual app
        // the title is used instead of the description.
        if (ControllerAccess.getControllerImpl().getPreferences().isLocked()) {
            oemDataApp = context.getPackageName();
        } else {
            AppInfo appInfo = ControllerAccess.getControllerImpl().getPreferences().getOemApp();
            if (appInfo != null) {
                oemDataApp = appInfo.getDescription();
                if (appInfo.getInstallState() == AppType.VIRTUAL) {
                    oemDataApp = appInfo.getTitle();
                }
            }
        }
        return oemDataApp;
    }

    /**
     * Gets the package name of the selected App that should used as favorite navigation App.
     * If the embedded navigation is selected but not allowed, the selection is cleared.
     *
     * @param context the current {@link Context}
     * @return The package name of the selected App that should used as favorite navigation App
     *         as {@link String}
     */
    private static String getFavoriteNavigationPackage(final Context context) {
        String favoriteNavigationPackage = null;
        AppInfo appInfo =
                ControllerAccess.getControllerImpl().getPreferences().getCurrentSelection();
        if (appInfo != null) {
            favoriteNavigationPackage = appInfo.getDescription();
            if (appInfo.getInstallState() == AppType.VIRTUAL) {
                favoriteNavigationPackage = appInfo.getTitle();
            }
        }

        // A disallowed embedded navigation choice is cleared from the settings, not only left out.
        // Even if clearing fails, null is returned, so the bundle never carries the embedded
        // marker.
        if (!ServiceLocator.getInstance().isEmbeddedNavigationAllowed()
                && "#EMBEDDED_NAVIGATION".equals(favoriteNavigationPackage)) {
            try {
                ControllerAccess.getControllerImpl().getPreferences().selectApp(null);
            } catch (KeyboardException e) {
                Log.e("MS-LL:ServiceConfig.", "createServiceBundle: ", e);
            }
            favoriteNavigationPackage = null;
        }

        return favoriteNavigationPackage;
    }

}
