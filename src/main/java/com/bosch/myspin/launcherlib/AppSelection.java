package com.bosch.myspin.launcherlib;

import com.bosch.myspin.keyboardlib.ServiceConfigException;
import com.bosch.myspin.keyboardlib.ServiceAccessException;
import com.bosch.myspin.keyboardlib.CloudException;
import com.bosch.myspin.keyboardlib.AnalyticsException;
import com.bosch.myspin.keyboardlib.NewsException;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;

import java.util.List;
import java.util.Set;

/**
 * This interface is used to access the data related with the selected and unselected apps.
 */
public interface AppSelection {

    /**
     * Select apps.
     *
     * @param appList the apps to select
     */
    void selectApps(Set<KeyboardInfo> appList) throws NewsException;

    /**
     * Select an app.
     *
     * @param selectedApp The app you want to select
     */
    void selectApp(AppInfo selectedApp) throws WrappedKeyboardException, AnalyticsException,
            ServiceAccessException, NewsException;

    /**
     * Get all selected apps.
     *
     * @return a list of all selected apps
     */
    List<KeyboardInfo> getSelectedApps();

    /**
     * Get all unselected apps.
     *
     * @return a list of all apps which are not selected
     */
    List<KeyboardInfo> getUnselectedApps();

    /**
     * Deselect an app.
     *
     * @param appToDeselect the previously selected app to deselect
     */
    void deselectApp(AppInfo appToDeselect) throws WrappedKeyboardException, ServiceAccessException,
            ServiceConfigException;

    /**
     * Get the currently selected {@link AppInfo}.
     *
     * @return The current {@link AppInfo}
     */
    AppInfo getCurrentSelection();

    /**
     * Set the current app.
     *
     * @param app any app
     */
    void setOemApp(final AppInfo app) throws WrappedKeyboardException, ServiceAccessException,
            NewsException, CloudException;

    /**
     * Check whether there are any selected apps or not.
     *
     * @return <code>true</code> if the selection is empty
     */
    boolean isLocked();

    /**
     * Tries to find an app.
     *
     * @return the found app
     */
    AppInfo findApp() throws ServiceConfigException;

    /**
     * Get the default app.
     *
     * @return the default app
     */
    AppInfo getOemApp();

    /**
     * Clear the selection of all {@link AppInfo}.
     */
    void reset();
}
