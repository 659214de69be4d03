package com.bosch.myspin.keyboardlib;

import android.os.Bundle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of the registered apps and of the app in the foreground.
 */
public class AppManager {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.SDKMain;

    /**
     * Keyed by ClientId, so the same package with a different pid is a separate entry.
     */
    private final Map<ClientId, RegisteredApp> appCache;

    private RegisteredApp foregroundApp;
    private PackageName foregroundPackage;

    public AppManager() {
        this.appCache = new HashMap<ClientId, RegisteredApp>();
    }

    /**
     * Returns the current foreground application. If there is no application in foreground,
     * this method returns null.
     */
    public synchronized RegisteredApp getForegroundApp() {
        return foregroundApp;
    }

    /**
     * Adds an application to the internal application cache.
     * @param app The app that is added to the registered apps list. It can not be null.
     * @param appAttributes A bundle containing the "dynamic" attributes of an app, such as the scale factor or the library-provided
     *                      whitelist display name. It is allowed to be null, which means reverting to default values.
     *                      It is only applied when updateForegroundApp is true.
     * @param updateForegroundApp A flag indicating if the provided app should be used to update the foreground app.
     * @return true if the app was not cached before or the binder of the cached client is no longer alive.
     */
    synchronized boolean registerApp(RegisteredApp app, Bundle appAttributes, boolean updateForegroundApp) {
        // This method is synchronized, like the public accessors.
        MySpinLogger.log(logCategory, "AppManager/add() called with: app = [" + app + "], appAttributes = [" + appAttributes
                + "], isForeground = [" + updateForegroundApp + "]");
        if (updateForegroundApp) {
            // Applying attributes mutates the app's PackageName.
            app.setAppAttributes(appAttributes);
            foregroundApp = app;
            // Copies the PackageName, so foregroundPackage keeps its values when the app's
            // attributes are later reset to null. The virtual name is copied before the html name,
            // so the setter check never sees both set.
            PackageName pkg = new PackageName(app.getPackageName().getPackageName());
            pkg.setDisplayName(app.getPackageName().getDisplayName());
            pkg.setVirtualAppClassName(app.getPackageName().getVirtualAppClassName());
            pkg.setHtmlContainerAppClassName(app.getPackageName().getHtmlContainerAppClassName());
            foregroundPackage = pkg;
        } else if (foregroundApp != null) {
            if (foregroundApp.equals(app)) {
                foregroundApp = null;
            }
        }
        boolean needsRegistration = false;
        // Registration is needed for a new client id, or when the cached client's binder has died.
        // The cache entry is replaced in every case.
        if (!appCache.containsKey(app.getClientId()) || !appCache.get(app.getClientId()).getClient().asBinder().pingBinder()) {
            needsRegistration = true;
        }
        appCache.put(app.getClientId(), app);
        return needsRegistration;
    }

    /**
     * Remove an application from the internal cache.
     * @param appClientId The app id of an application, to remove from the internal application cache.
     */
    public synchronized void removeApp(ClientId appClientId) {
        MySpinLogger.log(logCategory, "AppManager/remove " + appClientId);
        // foregroundPackage is kept when the app is removed.
        if (foregroundApp != null && appClientId.equals(foregroundApp.getClientId())) {
            foregroundApp = null;
        }
        appCache.remove(appClientId);
    }

    /**
     * Clears the foreground app and the app cache.
     */
    public synchronized void clearApps() {
        MySpinLogger.log(logCategory, "AppManager/clear() called");
        // foregroundPackage is not cleared here.
        foregroundApp = null;
        appCache.clear();
    }

    @Override
    public String toString() {
        return "AppManager{" +
                "foregroundApp=" + foregroundApp +
                ", appCache=" + appCache +
                '}';
    }

    /**
     * Get an app from the registered apps list.
     *
     * @return The registered app or null if the app is not registered.
     */
    public synchronized RegisteredApp getApp(ClientId cid) {
        return appCache.get(cid);
    }

    /**
     * Check if there is any app registered.
     * @return True if there is no app registered.
     */
    public synchronized boolean hasNoApps() {
        return appCache.isEmpty();
    }

    /**
     * Returns a list of all registered apps
     * @return A list of all registered apps
     */
    public synchronized Collection<RegisteredApp> getApps() {
        // Returns the map's live values view, not a copy.
        return appCache.values();
    }

    public synchronized PackageName getForegroundPackage() {
        return foregroundPackage;
    }

    public synchronized boolean isForeground(RegisteredApp app) {
        // A null app throws here.
        return app.equals(getForegroundApp());
    }

    public synchronized boolean hasAppWithPackage(PackageName pkg) {
        for (RegisteredApp app : appCache.values()) {
            if (app.getPackageName().equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    public void onAppSelected(com.bosch.myspin.serverimpl.service.AppEventListener eventListener, ClientId clientId,
            AppClient client, String activityName, int sdkVersion, Bundle appAttributes) {
        MySpinLogger.log(logCategory, "AppManager/onAppSelectedEvent() called with: eventListener = [" + eventListener
                + "], clientId = [" + clientId + "], client = [" + client + "], activityName = [" + activityName
                + "], sdkVersion = [" + sdkVersion + "], appAttributes = [" + appAttributes + "]");
        // Three cases follow. Client and activity make the app the foreground app. Client only
        // sends it to the background. No client reuses the cached entry.
        if (client != null && activityName != null) {
            // always refresh the cached entry with the given client
            RegisteredApp app = new RegisteredApp(client, clientId, sdkVersion, activityName);
            boolean sendingAppRegisteredEvent = registerApp(app, appAttributes, true);
            if (sendingAppRegisteredEvent) {
                eventListener.onAppRegistered(app);
            }

            // onAppUpdated is sent in every foreground case, after onAppRegistered when the app is
            // new.
            eventListener.onAppUpdated(app);
        } else if (client != null) {
            RegisteredApp app = getApp(clientId);
            if (app == null) {
                app = new RegisteredApp(client, clientId, sdkVersion);
            }
            // Read before registerApp, because registerApp clears the foreground app.
            final boolean wasForeground = isForeground(app);
            boolean sendingAppRegisteredEvent = registerApp(app, appAttributes, false);
            if (sendingAppRegisteredEvent) {
                eventListener.onAppRegistered(app);
            } else if (wasForeground) {
                // the former foreground app is no longer in foreground
                // --> send an app unregistered event and unset the attributes
                eventListener.onAppUnregistered(app);
                app.setAppAttributes(null);
            }
        } else {
            // Expects the app to be cached. A null result throws in isForeground.
            RegisteredApp app = getApp(clientId);
            final boolean wasForeground = isForeground(app);
            registerApp(app, appAttributes, false);
            if (wasForeground) {
                // registerApp has just unset the foreground app, so an unregistered event is triggered
                eventListener.onAppUnregistered(app);
            }
            if (app.supportsScaleFactor()) {
                // apps with SDK version 20300 or newer that have neither client nor activity
                // are removed from the app cache and reported as removed
                removeApp(clientId);
                eventListener.onForegroundAppRemoved(app);
            }
        }
    }
}
