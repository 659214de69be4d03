package com.bosch.myspin.launcherlib;

import java.util.List;
import java.util.Set;

/**
 * This interface is used to access the data of all available apps (e.g. information about them, the regions they
 * are available in or their installation status).
 * You can add listeners on an update or when an app installation status changes.
 */
public interface AppRepository {

    /**
     * The available types of the app list events.
     */
    enum AppListEventType {
        /**
         * The app list was updated.
         */
        UPDATE,
        /**
         * The installation state of an app changed.
         */
        INSTALLATION_STATE
    }

    /**
     * Implement this to get notified on app list events.
     */
    interface AppListEventListener {
        /**
         * Called when an app list event occurs.
         *
         * @param event event that occurred
         */
        void onEvent(AppListEventType event);
    }

    /**
     * Implement this to get notified when the update is done.
     */
    interface UpdateResultListener {
        /**
         * Called with the result of the update.
         *
         * @param result of the update
         */
        void onUpdateResult(UpdateResult result);
    }

    /**
     * Adds a {@link AppListEventListener} to get notified on changes.
     *
     * @param listener the listener to add
     */
    void addListener(final AppListEventListener listener);

    /**
     * Removes a {@link AppListEventListener} from the change notification list.
     *
     * @param listener the listener to remove
     * @see AppRepository.AppListEventListener#onEvent(AppListEventType)
     */
    void removeListener(final AppListEventListener listener);

    /**
     * Adds a {@link UpdateResultListener} to get notified on update results.
     *
     * @param listener the listener to add
     */
    void addUpdateListener(final UpdateResultListener listener);

    /**
     * Give you all the apps.
     *
     * @return the list of all apps
     */
    List<AppInfo> getAllApps();

    /**
     * Give you all the apps suitable for the specified regions.
     *
     * @param regions the regions where the app must be available in.
     * @return the matching apps
     */
    List<AppInfo> getAppsFor(final Set<Category> regions);

    /**
     * Giving you all the available apps.
     *
     * @return a list with all the available apps
     */
    List<AppInfo> getAvailableApps();

    /**
     * Giving you all the installed apps.
     *
     * @return a list with all the apps which have already been installed on this device
     */
    List<AppInfo> getInstalledApps();

    /**
     * Giving you all the installed apps which have an update available.
     *
     * @return a list with all apps (on this device) which you can update
     */
    List<AppInfo> getUpdatableApps();

    /**
     * Giving you all the apps which are pending.
     *
     * @return a list with all pending apps
     */
    List<AppInfo> getPendingApps();

    /**
     * Giving you all the apps which are running.
     *
     * @return a list with all running apps
     */
    List<AppInfo> getRunningApps();

    /**
     * Giving you all the apps built into the launcher.
     *
     * @return a list with all virtual apps
     */
    List<AppInfo> getVirtualApps();

    /**
     * The supported regions.
     *
     * @return the known regions
     */
    Set<Category> getRegions();

    /**
     * Get the {@link AppInfo} currently opened.
     *
     * @return The {@link AppInfo}
     * @see AppInfo
     */
    AppInfo getCurrentApp();
}
