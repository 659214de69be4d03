/*
 * Static access to the mySPIN UI settings. Launcher apps and the first/last name order are read
 * from and written to the profile from ProfileStore.getInstance(context). Grid dimensions come
 * from integer resources through GridLayout, and app entries are delegated to LauncherProviders.
 * The launch target and the UI-enabled flag are held only in static fields of this class, so they
 * are process-wide and are never written to the profile.
 */
package com.bosch.myspin.myspinui;

import android.content.Context;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.ProfileStore;
import com.bosch.myspin.launcherlib.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for the mySPIN user interface.
 */
public final class UiSettings {

    /** True if the mySPIN user interface is active. */
    private static boolean myspinUiEnabled = false;

    /**
     * The order in which the first and last names will displayed.
     */
    public enum NameOrder {
        /** Display firstName lastName. */
        FIRSTNAME_LASTNAME,
        /** Display lastName firstName. */
        LASTNAME_FIRSTNAME,
    }

    /**
     * The grid dimensions read from the resources.
     */
    public static final class GridLayout {
        /**
         * @param context Used to access resources
         * @return The number of columns of the grid.
         */
        public int getColumns(Context context) {
            // Nothing is cached; every call queries the resources again.
            return context.getResources().getInteger(AppResources.Integers.GRID_COLUMNS);
        }

        /**
         * @param context Used to access resources
         * @return The number of rows of the grid.
         */
        public int getRows(Context context) {
            return context.getResources().getInteger(AppResources.Integers.GRID_ROWS);
        }

        /**
         * @param context Used to access resources
         * @return The total cell count of this grid layout.
         */
        public int getCellCount(Context context) {
            // Product of two separate resource lookups; for example 4 columns and 3 rows give 12
            // cells.
            return getColumns(context) * getRows(context);
        }
    }

    /**
     * @param context Used to access resources
     * @return All launcher applications stored in the profile.
     */
    public static List<AppInfo> getLauncherApps(final Context context) {
        // Copies into a new list, so callers can add, remove or reorder entries without changing
        // the list the profile store returned; the AppInfo elements themselves are shared.
        final List<AppInfo> list = new ArrayList<AppInfo>();
        list.addAll(ProfileStore.getInstance(context).getLauncherApps());
        return list;
    }

    /**
     * Set the launcher apps for the current profile
     * @param newApps The new launcher app list which replaces the current in the profile
     * @param context Used to access resources
     */
    public static void setLauncherApps(List<AppInfo> newApps, Context context) {
        // Replaces the whole list in the profile. To change a single app, read the list with
        // getLauncherApps, edit that copy and pass it back here.
        ProfileStore.getInstance(context).setLauncherApps(newApps);
    }

    /**
     * Creates a new grid layout.
     * @return The new grid layout instance.
     */
    public static GridLayout createGridLayout() {
        // Each call returns a new, stateless GridLayout, so its values depend only on the Context
        // passed to its getters.
        return new GridLayout();
    }

    /**
     * @param context Used to access resources
     * @return The name order needed to display the first and last names.
     */
    public static NameOrder getNameOrder(Context context) {
        // The profile stores the order as a boolean: true maps to FIRSTNAME_LASTNAME and false to
        // LASTNAME_FIRSTNAME.
        boolean isFirstnameLastname = ProfileStore.getInstance(context).isFirstnameLastname();
        if (isFirstnameLastname) {
            return NameOrder.FIRSTNAME_LASTNAME;
        } else {
            return NameOrder.LASTNAME_FIRSTNAME;
        }
    }

    /**
     * Set the name order for the current profile
     * @param nameOrder The new name order
     * @param context Used to access resources
     */
    public static void setNameOrder(NameOrder nameOrder, Context context) {
        // Inverse of getNameOrder: only FIRSTNAME_LASTNAME stores true. A null nameOrder throws
        // NullPointerException here because equals is called on it.
        ProfileStore.getInstance(context).setFirstnameLastname(nameOrder.equals(NameOrder.FIRSTNAME_LASTNAME));
    }

    /**
     * Process-wide launch target; it stays null until setLaunchTarget is called.
     */
    private static String launchTarget;

    /**
     * Sets the target where to launch the mySPIN application.
     * 
     * @param target The launch target of the mySPIN application.
     */
    public static void setLaunchTarget(String target) {
        launchTarget = target;
    }

    /**
     * @return The target where the mySPIN user interface will be launched.
     */
    public static String getLaunchTarget() {
        return launchTarget;
    }

    /**
     * @param context Used to access resources
     * @return All applications currently set as launcher apps.
     */
    public static List<LauncherProvider> getAppEntries(Context context) {
        // Copies the providers into a new list, so callers can filter or reorder the result
        // without touching the collection LauncherProviders returned.
        final List<LauncherProvider> result = new ArrayList<LauncherProvider>();
        result.addAll(LauncherProviders.getProviders(context));
        return result;
    }

    /** Reload the app entries. */
    public static void reloadAppEntries(Context context) {
        LauncherProviders.reload(context);
    }

    /**
     * @return true if the mySPIN UI is active, false if not.
     */
    public static boolean isMyspinUiEnabled() {
        // Defaults to false and changes only through setMyspinUiEnabled; the value lives in memory
        // only.
        return myspinUiEnabled;
    }

    /**
     * @param isEnabled true when the mySPIN UI is started, false when it was stopped.
     */
    public static void setMyspinUiEnabled(boolean isEnabled) {
        myspinUiEnabled = isEnabled;
    }

}
