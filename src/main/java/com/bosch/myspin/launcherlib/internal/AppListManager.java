package com.bosch.myspin.launcherlib.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;

import com.bosch.myspin.keyboardlib.CloudException2;
import com.bosch.myspin.keyboardlib.CloudServiceAvailability;
import com.bosch.myspin.keyboardlib.CloudServiceProvider;
import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.IconCache;
import com.bosch.myspin.keyboardlib.LiveServiceFactory;
import com.bosch.myspin.keyboardlib.MicroServiceCredentialManager;
import com.bosch.myspin.keyboardlib.OAuthProviderConfig;
import com.bosch.myspin.keyboardlib.ThriftException;
import com.bosch.myspin.keyboardlib.UnsupportedRegionException;
import com.bosch.myspin.keyboardlib.WhitelistApp;
import com.bosch.myspin.keyboardlib.AppCategory;
import com.bosch.myspin.keyboardlib.WhitelistProvider;
import com.bosch.myspin.keyboardlib.WhitelistQuery;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AppLicense;
import com.bosch.myspin.launcherlib.AppRepository;
import com.bosch.myspin.launcherlib.AppType;
import com.bosch.myspin.launcherlib.AuthException;
import com.bosch.myspin.launcherlib.AuthSession;
import com.bosch.myspin.launcherlib.Category;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.UpdateResult;
import com.bosch.myspin.launcherlib.internal.oauth.AuthProviderImpl;
import com.bosch.myspin.launcherlib.internal.oauth.AuthorizationHelper;
import com.bosch.myspin.launcherlib.internal.oauth.CredentialsStore;
import com.bosch.myspin.launcherlib.internal.oauth.LoginManager;
import com.bosch.myspin.serverimpl.whitelist.PackageManagerExtension;
import com.bosch.myspin.serversdk.SdkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Class representing the application list and taking care of updates to it.
 */
public class AppListManager implements AppRepository {

    /**
     * Tag for every log line of this class.
     */
    private static final String TAG = "MS-LL:AppListManager";

    private static AppListManager instance;

    /* Reference to the services */
    private final Context context;

    private final RegionManager whitelistStore;
    private final CloudServiceProvider cloudService;
    private final LoginManager authManager;

    /**
     * The lock is static, so every instance shares it.
     */
    private final static Object lock = new Object();
    /* Listeners that have been registered */
    private final List<AppListEventListener> listeners = new ArrayList<>();

    /* Apps of the current whitelist */
    private List<AppInfoImpl> apps = new ArrayList<>();

    private AppListManager(Context context) {
        // Stored state and services use the application context, while LoginManager and its
        // helpers receive the context as given.
        this.context = context.getApplicationContext();
        this.whitelistStore = new RegionManager(context.getApplicationContext());
        this.cloudService = LiveServiceFactory.getInstance(context.getApplicationContext());

        this.authManager = new LoginManager(context, new AuthorizationHelper(),
                new CredentialsStore(context),
                new MicroServiceCredentialManager(context));
    }

    /**
     * The context from the first call is used; later contexts are ignored until resetInstance
     * clears the instance.
     */
    static AppListManager getInstance(Context context) {
        if(instance == null) {
            instance = new AppListManager(context);
        }
        return instance;
    }

    /**
     * After this, the next getInstance call builds a new instance with fresh services.
     */
    static void resetInstance() {
        instance = null;
    }

    /**
     * Performs an update of the whitelist.
     * @param listener The listener to be notified when the update is completed.
     */
    @Override
    public void addUpdateListener(UpdateResultListener listener) {
        // When the service is disabled, the listener is called synchronously with DEACTIVATED and
        // no request is sent.
        if (CloudServiceAvailability.isServiceEnabled(WhitelistProvider.class, context)) {
            try {
                // A CHANGES result is applied before it is reported. If applying fails, the
                // listener gets ERROR or CURRENT_REGION_NOT_SUPPORTED instead of CHANGES.
                cloudService.getService(WhitelistProvider.class).requestUpdate(updateResult -> {
                    UpdateResult result = mapUpdateResult(updateResult);
                    if (UpdateResult.CHANGES.equals(result)) {
                        try {
                            cloudService.getService(WhitelistProvider.class).applyUpdate();
                            // The order is: apply the update, restore the region against the new
                            // data, then tell the controller, then post UPDATE to the listeners on
                            // the main thread.
                            final RegionManager regionManager = new RegionManager(context);
                            regionManager.restoreRegion();
                            ControllerAccess.getControllerImpl().refreshAppList();
                            postNotification(AppListEventType.UPDATE);
                        } catch (IllegalStateException | ThriftException | IOException | CloudException2 e) {
                            Log.e(TAG, "onResult (CHANGES): Whitelist-update could not be applied: ", e);
                            result = UpdateResult.ERROR;
                        } catch (UnsupportedRegionException e) {
                            Log.e(TAG, "onResult (CHANGES): Region is no longer valid: " + e.getMessage());
                            // The old web apps with sessions are handed over before clearing, as
                            // in loadAppList. Because apps still holds the old list here, they
                            // find themselves in the snapshot and keep their listeners. Clearing
                            // makes the next getter reload.
                            registerAppListeners(snapshotWebApps());
                            apps.clear();
                            result = UpdateResult.CURRENT_REGION_NOT_SUPPORTED;
                        }
                    }
                    // ALREADY_RUNNING is swallowed, so the listener hears nothing for this call. A
                    // status that mapUpdateResult does not list arrives here as null and is passed
                    // on as null.
                    if (!UpdateResult.ALREADY_RUNNING.equals(result)) {
                        listener.onUpdateResult(result);
                    }
                }, buildWhitelistRequest());
            } catch (CloudException2 e) {
                Log.e(TAG, "updateAppList() failed due to a CloudException", e);
                // A CloudException while reaching the service is reported synchronously as ERROR.
                listener.onUpdateResult(UpdateResult.ERROR);
            }
        } else {
            listener.onUpdateResult(UpdateResult.DEACTIVATED);
        }
    }

    public void handleAuthIntent(final Intent intent) {
        authManager.handleAuthorizationResponse(intent);
    }

    /**
     * Re-evaluates allowance for the first app whose key equals packageName and notifies
     * listeners. Nothing happens if no app matches.
     */
    private void updateInstallState(String packageName) {

        for (AppInfoImpl app : apps) {
            if (app.getKey().equals(packageName)) {
                String testUrlForWebApps = null;

                // A web app must carry a license here; requireNonNull throws NullPointerException
                // otherwise.
                if (AppType.WEB.equals(AppType.fromValue(app.getInstallState().getValue()))) {
                    testUrlForWebApps = Objects.requireNonNull(app.getLicense()).getUrl();
                }
                app.setAllowed(isAppAllowed(app.getKey(),
                        app.getInstallState(),
                        testUrlForWebApps));
                ControllerAccess.getControllerImpl().refreshAppList();
                postNotification(AppListEventType.INSTALLATION_STATE);
                break;
            }
        }
    }

    /**
     * Converts the internal keyboard lib update result to launcher lib update result
     * @param updateResult Update result from keyboard lib
     * @return update result for launcher lib
     */
    private UpdateResult mapUpdateResult(com.bosch.myspin.keyboardlib.UpdateResult updateResult) {

        // CHANGES turns into DEACTIVATED while the SDK is deactivated, so addUpdateListener then
        // skips applyUpdate. Statuses not listed here map to null.
        switch (updateResult.getStatus()) {
            case CHANGES:
                if (SdkInfo.getInstance().isDeactivated()) {
                    return UpdateResult.DEACTIVATED;
                }
                return UpdateResult.CHANGES;
            case NO_CHANGES:
                return UpdateResult.NO_CHANGES;
            case ALREADY_RUNNING:
                return UpdateResult.ALREADY_RUNNING;
            case CLIENT_CONNECTION_ERROR:
            case IO_ERROR:
            case WRONG_PARAMETERS:
            case PERSISTENCE_ERROR:
            case SERVER_ERROR:
                return UpdateResult.ERROR;
            default:
                return null;
        }
    }

    /**
     * Builds the request object for the WhitelistService
     * @return the request object for the WhitelistService, or null if no region is set
     */
    private WhitelistQuery buildWhitelistRequest() {
        final WhitelistEntry entry = ControllerAccess.getControllerImpl().getWhitelistImpl();
        final RegionImpl region = whitelistStore.getCurrentRegion();
        final String token = entry.getName();
        // Without a current region no query is built, and null is passed on to updateWhitelist.
        if (region != null) {
            return new WhitelistQuery(token, region.getId());
        }
        return null;
    }

    /**
     * Reloads the application list and returns a copy of it.
     * @return Current application list
     */
    public List<AppInfo> getAppList() {
        // Only the list is copied, so callers cannot change the internal list; the app objects are
        // shared.
        return new ArrayList<>(loadAppList());
    }

    /**
     * Reloads the list of apps contained in the whitelist.
     */
    List<AppInfoImpl> loadAppList() {

        // Without a region, or on a CloudException, the previous list is kept and returned
        // unchanged.
        final RegionImpl region = whitelistStore.getCurrentRegion();
        if (region != null) {
            try {
                // The snapshot must be taken before apps is replaced. registerAppListeners then
                // compares it with the new list to find sessions that are no longer present.
                List<AppInfoImpl> tempOldApps = new ArrayList<>(snapshotWebApps());
                // Get whitelist from WhitelistService
                apps = buildAppList(cloudService.getService(WhitelistProvider.class)
                        .getRegionData(region.getCloudRegion()).getApps());
                registerAppListeners(tempOldApps);
            } catch (CloudException2 e) {
                Log.e(TAG, "Can not get active whitelist from the WhitelistService due to a " +
                        "CloudException", e);
            }
        }
        // This returns the live field, not a copy; getAppList is the method that copies it.
        return apps;
    }

    /**
     * Returns the apps that are marked as available.
     * @see AppRepository
     */
    @Override
    public List<AppInfo> getAllApps() {
        // Loading is lazy: an empty list triggers a reload, so a whitelist with no apps is fetched
        // again on every call.
        if (apps.isEmpty()) {
            getAppList();
        }
        ArrayList<AppInfo> allApps = new ArrayList<>();
        for (AppInfoImpl app : apps) {
            if (app.isAvailable()) {
                allApps.add(app);
            }
        }
        return allApps;
    }

    /**
     * Returns the apps that are not marked as available.
     * @see AppRepository
     */
    @Override
    public List<AppInfo> getInstalledApps() {
        if (apps.isEmpty()) {
            getAppList();
        }
        ArrayList<AppInfo> installedApps = new ArrayList<>();
        for (AppInfoImpl app : apps) {
            if (!app.isAvailable()) {
                installedApps.add(app);
            }
        }
        return installedApps;
    }

    /**
     * Returns the apps for which a mySPIN start intent can be found.
     * @see AppRepository
     */
    @Override
    public List<AppInfo> getAvailableApps() {
        if (apps.isEmpty()) {
            getAppList();
        }
        ArrayList<AppInfo> readyApps = new ArrayList<>();
        for (AppInfoImpl app : apps) {
            if (isAvailableApp(app)) {
                readyApps.add(app);
            }
        }
        return readyApps;
    }

    /**
     * Returns the embedded apps.
     */
    @Override
    public List<AppInfo> getUpdatableApps() {
        if (apps.isEmpty()) {
            getAppList();
        }
        ArrayList<AppInfo> updatableApps = new ArrayList<>();
        for (AppInfoImpl app : apps) {
            if (app.isEmbedded()) {
                updatableApps.add(app);
            }
        }
        return updatableApps;
    }

    /**
     * Returns the web apps.
     */
    @Override
    public List<AppInfo> getPendingApps() {
        if (apps.isEmpty()) {
            getAppList();
        }
        ArrayList<AppInfo> pendingApps = new ArrayList<>();
        for (AppInfo app : apps) {

            if (AppType.WEB.equals(app.getInstallState())) {

                pendingApps.add(app);
            }
        }
        return pendingApps;
    }

    /**
     * Returns the web apps that have at least one auth session.
     * @see AppRepository
     */
    @Override
    public List<AppInfo> getRunningApps() {
        if (apps.isEmpty()) {
            getAppList();
        }
        ArrayList<AppInfo> runningApps = new ArrayList<>();
        for (AppInfo app : apps) {

            // Running apps are web apps with a non-empty session list; a null session list counts
            // as none.
            if (AppType.WEB.equals(app.getInstallState())) {
                if (app.getSessions() != null && !app.getSessions().isEmpty()) {
                    runningApps.add(app);
                }
            }
        }
        return runningApps;
    }

    /**
     * Returns the apps built into the launcher.
     * @see AppRepository
     */
    @Override
    public List<AppInfo> getVirtualApps() {
        if (apps.isEmpty()) {
            getAppList();
        }
        ArrayList<AppInfo> virtualApps = new ArrayList<>();
        for (AppInfo app : apps) {
            if (AppType.VIRTUAL.equals(app.getInstallState())) {
                virtualApps.add(app);
            }
        }
        return virtualApps;
    }

    /**
     * Same filter as getRunningApps, but applied to the current list without triggering a reload.
     */
    private List<AppInfoImpl> snapshotWebApps() {
        ArrayList<AppInfoImpl> webApps = new ArrayList<>();
        for (AppInfoImpl app : apps) {

            if (AppType.WEB.equals(app.getInstallState())) {
                if (app.getSessions() != null && !app.getSessions().isEmpty()) {
                    webApps.add(app);
                }
            }
        }
        return webApps;
    }

    /** Returns the apps that belong to at least one of the given categories. */
    @Override
    public List<AppInfo> getAppsFor(Set<Category> category) {
        if (apps.isEmpty()) {
            getAppList();
        }

        ArrayList<AppInfo> appList = new ArrayList<>();
        for (AppInfoImpl app : apps) {
            // An app matches if it shares any category with the set, and CategoryImpl compares by
            // name. An empty set matches nothing.
            if (!Collections.disjoint(app.getRegions(), category)) {
                appList.add(app);
            }
        }
        return appList;
    }

    /** Returns the categories of the current region, or null if none is set or loading fails. */
    @Override
    public Set<Category> getRegions() {

        final RegionImpl region = whitelistStore.getCurrentRegion();
        if (region != null) {
            try {
                // Returns a fresh set of wrappers in which categories with the same name collapse
                // into one. Returns null when no region is set or on a CloudException.
                Set<AppCategory> categories = cloudService.getService(WhitelistProvider.class)
                        .getCategories(region.getCloudRegion());

                Set<Category> createdCategories = new HashSet<>();

                for (AppCategory category : categories) {
                    createdCategories.add(new CategoryImpl(category));
                }

                return createdCategories;

            } catch (CloudException2 e) {
                Log.e(TAG, "getCategories failed due to a CloudException", e);
            }
        }

        return null;
    }

    @Override
    public AppInfo getCurrentApp() {
        // A new instance is created on every call.
        return new EmbeddedNavigationApp();
    }

    /**
     * Adds a listener to the list of listeners to be informed about changes in the app list. A
     * single listener can only be added once.
     * @param listener The listener to be added to the list of listeners
     */
    @Override
    public void addListener(final AppListEventListener listener) {
        synchronized (lock) {
            // Duplicates are detected with equals.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes a listener from this event broadcaster to stop receiving any communication from this
     * object. Make sure to remove the listeners to avoid a memory leak!
     * @param listener The listener to be removed
     */
    @Override
    public void removeListener(final AppListEventListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * Posts a callback to the listeners on the main thread
     */
    synchronized void postNotification(final AppListEventType event) {
        // Each call posts to the main thread, and the listeners run later there under lock. The
        // monitor taken by this method is the instance itself, not lock.
        new Handler(Looper.getMainLooper()).post(() -> dispatchNotification(event));
    }

    /**
     * Generates a callback to the listeners in the list of listeners
     */
    private void dispatchNotification(final AppListEventType event) {
        // Listeners run while lock is held. They must not add or remove listeners from within
        // onAppListEvent: the lock is reentrant, so the list would change during iteration and
        // throw ConcurrentModificationException.
        synchronized (lock) {
            for (AppListEventListener listener : listeners) {
                listener.onEvent(event);
            }
        }
    }

    /**
     * Parses the app list from the whitelist
     * @param whitelist Whitelist from which we will get the app list
     * @return the app list
     */
    private List<AppInfoImpl> buildAppList(final List<WhitelistApp> whitelist) {

        final PackageManager manager = context.getPackageManager();
        final List<AppInfoImpl> apps = new ArrayList<>();
        PackageInfo ownPackageInfo;

        try {
            // The own package info, with activities and meta-data, is read once per build. If it
            // is missing, virtual apps are dropped and no web app activity is found.
            ownPackageInfo = manager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            ownPackageInfo = null;
            Log.e(TAG, "Could not load package info, so no virtual apps can be detected!", e);
        }

        for (WhitelistApp app : whitelist) {

            String virtualAppActivity = findVirtualAppActivity(ownPackageInfo, app);
            String webAppActivity = findWebAppActivity(ownPackageInfo);

            WhitelistEntry whitelistEntry = ControllerAccess.getControllerImpl().getWhitelistImpl();
            AppType appType = AppType.fromValue(app.getAppType().getValue());

            // Virtual apps stay only if an own activity links to them. Apps whose type AppType
            // does not know are skipped.
            if (!app.isVirtual() || (app.isVirtual() && virtualAppActivity != null)) {
                if (appType != null) {

                    Drawable iconAvailable = null;
                    Drawable iconInstalled = null;

                    if (app.getIcon() != null && app.getIcon().getUrl() != null) {
                        iconAvailable = IconCache.getInstance().getIcon(context,
                                app.getIcon().getUrl(),
                                whitelistEntry);
                    }
                    if (app.getInstalledIcon() != null && app.getInstalledIcon().getUrl() != null) {
                        iconInstalled = IconCache.getInstance().getIcon(context,
                                app.getInstalledIcon().getUrl(),
                                whitelistEntry);
                    }

                    Set<AppCategory> categories = app.getCategories();
                    Set<Category> createdCategories = new HashSet<>();
                    for (AppCategory category : categories) {
                        createdCategories.add(new CategoryImpl(category));
                    }

                    AppLicense license = null;
                    if (app.getLicense() != null) {
                        license = new AppLicense(app.getLicense().getId(),
                                app.getLicense().getUserName(),
                                app.getLicense().getPassword(),
                                app.getLicense().getUrl());
                    }

                    // authSessions stays null when the entry has no sessions, which is distinct
                    // from an empty list.
                    List<AuthSession> authSessions = null;

                    if (app.getAuthSessions() != null) {
                        authSessions = new ArrayList<>();

                        for (OAuthProviderConfig session : app.getAuthSessions()) {
                            authSessions.add(new AuthProviderImpl(app.getIdentifier(),
                                    session,
                                    authManager));
                        }
                    }
                    String webUrl = null;
                    // Web apps take their URL from the license, so a web app entry needs one.
                    if (AppType.WEB.equals(AppType.fromValue(app.getAppType().getValue()))) {
                        webUrl = app.getLicense().getUrl();
                    }

                    final AppInfoImpl.Builder builder = new AppInfoImpl.Builder();
                    builder.setType(AppType.fromValue(app.getAppType().getValue()))
                            .setName(app.getName())
                            .setDescription(app.getDescription())
                            .setKey(app.getIdentifier())
                            .setLocalizedNames(app.getLocalizedNames(), app.getName())
                            .setLocalizedDescriptions(app.getLocalizedDescriptions(), app.getDescription())
                            .setVersion(app.getVersion())
                            .setVirtual(app.isVirtual(), virtualAppActivity)
                            .setNavigation(app.isNavigation())
                            .setVendor(app.getVendor())
                            .setPriority(app.getPriority())
                            .setMinimumVersion(app.getMinimumVersion())
                            .setFeatured(app.isFeatured())
                            .setAllowed(isAppAllowed(app.getIdentifier(), appType, webUrl))
                            .setCategories(createdCategories)
                            .setIcons(iconAvailable, app.getIcon() != null ? app.getIcon().getUrl() : null, iconInstalled,
                                    app.getIconId())
                            .setLicense(license, webAppActivity, authSessions);

                    apps.add(builder.build());
                }

            }
        }

        return apps;
    }

    /**
     * Returns the first own activity whose identifier meta-data equals the app identifier and
     * whose start flag is true. The flag reads as false when absent.
     */
    private String findVirtualAppActivity(PackageInfo ownPackageInfo, WhitelistApp app) {

        String virtualAppActivity = null;
        if (ownPackageInfo != null && ownPackageInfo.activities != null) {
            for (ActivityInfo activity : ownPackageInfo.activities) {
                if (activity.metaData != null && activity.name != null) {
                    String linkedAppIdentifier = activity.metaData.getString("com.bosch.myspin" +
                            ".virtualapp.identifier");
                    if (linkedAppIdentifier != null) {
                        if (linkedAppIdentifier.equals(app.getIdentifier())
                                && activity.metaData.getBoolean("com.bosch.myspin.virtualapp" +
                                ".start_app_identifier")) {

                            virtualAppActivity = activity.name;
                            break;
                        }
                    }
                }
            }
        }
        return virtualAppActivity;
    }

    /**
     * Returns the first own activity that carries the web app meta-data key, whatever its value;
     * the result does not depend on any app.
     */
    private String findWebAppActivity(PackageInfo ownPackageInfo) {

        String webAppActivity = null;
        if (ownPackageInfo != null && ownPackageInfo.activities != null) {
            for (ActivityInfo activity : ownPackageInfo.activities) {
                if (activity.metaData != null && activity.name != null) {
                    String linkedAppIdentifier = activity.metaData.getString("com.bosch.myspin" +
                            ".webapp");
                    if (linkedAppIdentifier != null) {
                        webAppActivity = activity.name;
                        break;
                    }
                }
            }
        }

        return webAppActivity;
    }

    /**
     * Gets a flag which is true if the app is installed on the Android system
     * @param packageName App package to be checked for installation
     * @return flag which is true if the app is installed on the Android system
     */
    private boolean isPackageInstalled(String packageName) {
        // Only the existence of the package matters; NameNotFoundException means it is not
        // installed.
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Gets a flag which is true if the app is presumed to be available for mySPIN
     * @param packageName The package name of the app whose allowance we have to determine
     * @param appType The app type of the app whose allowance we have to determine
     * @param url The url of the web app whose allowance we have to determine
     * @return flag which is true if the app is presumed to be available for mySPIN
     */
    private boolean isAppAllowed(String packageName, AppType appType, String url) {

        boolean allowed = false;
        boolean appTypeIsVirtualApp = AppType.VIRTUAL == appType;
        boolean appTypeIsWebApp = AppType.WEB == appType;

        // A web app with a URL counts as allowed only if the URL is valid. Without a URL it is
        // allowed.
        if (appTypeIsWebApp) {
            if (url != null && !url.isEmpty()) {
                allowed = URLUtil.isValidUrl(url);
            } else {
                allowed = appTypeIsWebApp;
            }
        }

        final PackageManager mPackageManager = context.getPackageManager();
        final PackageManagerExtension packageManagerExtension =
                new PackageManagerExtension(context.getPackageManager(), context
                        .getPackageName());

        final Set<String> mySpinActionIntents =
                packageManagerExtension.getAppsWithMySpinActionIntentFilter();
        boolean appUsingMySpinTag;

        // The metadata tag counts only if the package also has a launch intent.
        appUsingMySpinTag = packageManagerExtension.isAppUsingMySpinMetadataTag(packageName)
                && mPackageManager.getLaunchIntentForPackage(packageName) != null;

        // && binds tighter than ||, so this reads: virtual, or web-allowed, or (installed and (has
        // the mySPIN action filter or uses the mySPIN tag with a launch intent)). Virtual apps and
        // allowed web apps skip the install check entirely.
        allowed = appTypeIsVirtualApp
                || allowed
                || isPackageInstalled(packageName)
                && (mySpinActionIntents.contains(packageName)
                || appUsingMySpinTag);

        return allowed;
    }

    private boolean isAvailableApp(AppInfoImpl app) {
        // An app must be both allowed and available before any intent lookup.
        if (context == null || app == null || (!app.isAllowed() || !app.isAvailable())) {
            return false;
        }
        final PackageManagerExtension packageManagerExtension =
                new PackageManagerExtension(context.getPackageManager(), context
                        .getPackageName());

        if (app.isEmbedded()) { // embedded apps are looked up in the own package
            return packageManagerExtension.queryMySpinNavigationIntent(context.getPackageName(),
                    app.getTitle()) != null;

        } else { // check for other apps
            return packageManagerExtension.queryMySpinNavigationIntent(app.getKey(), null) != null;
        }
    }

    /**
     * Every session of oldApps that has no equal session in a current web app with sessions gets
     * the no-op state listener, replacing whatever listener it had. Sessions still present keep
     * theirs. The old apps are web apps with sessions (snapshotWebApps); other apps keep a null
     * session list.
     */
    private void registerAppListeners(final List<AppInfoImpl> oldApps) {
        List<AppInfoImpl> webAppList = snapshotWebApps();

        for (AppInfoImpl oldApp : oldApps) {
            AppInfoImpl newApp = null;
            for (AppInfoImpl app : webAppList) {
                if (oldApp.getKey().equals(app.getKey())) {
                    newApp = app;
                }
            }

            for (AuthSession session : Objects.requireNonNull(oldApp.getSessions())) {
                if (newApp != null && Objects.requireNonNull(newApp.getSessions()).contains(session))
                    continue;

                session.setStateListener(AppListManager::onAppEvent);
            }
        }
    }

    private static void onAppEvent(AuthSession session, AuthException error) {
        // Session events need no handling here.
    }

    public static final class PackageChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getData() == null || intent.getData()
                    .getSchemeSpecificPart() == null) {
                return;
            }

            // For package broadcasts the data URI is package:<name>, so the scheme-specific part
            // is the package name.
            String packageName = intent.getData()
                    .getSchemeSpecificPart();
            try {
                // Changes are forwarded only while registered as launcher; otherwise they are
                // dropped with a warning.
                if (LauncherManager
                        .getInstance()
                        .isRegistered()) {
                    ControllerAccess.getControllerImpl().getAppListManager().updateInstallState(packageName);
                } else {
                    Log.w("MS-LL:PackageChangeB.R", "onReceive: MySpinLauncher: Not registered as Launcher.");
                }
            } catch (WrappedKeyboardException e) {
                // A WrappedKeyboardException is only printed, and the broadcast is otherwise
                // ignored.
                e.printStackTrace();
            }
        }
    }
}
