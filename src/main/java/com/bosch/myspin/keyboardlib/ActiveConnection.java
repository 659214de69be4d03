/*
 * Holds the connection being set up or running: its fixed source, plus a launcher intent and a
 * favorite navigation app that are set after creation and may be null until then.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Intent;

/**
 * The connection being set up or running: where it comes from, and the launcher settings it
 * runs with.
 */
public class ActiveConnection {

    /**
     * Fixed at construction; the other two fields can change while the connection lives.
     */
    private final ConnectionSource connectionData;
    private Intent launcherIntent;
    private String favoriteNavigationApp;

    ActiveConnection(ConnectionSource connectionData) {
        this.connectionData = connectionData;
    }

    public ConnectionSource getConnectionData() {
        return connectionData;
    }

    /** The intent that opens the launcher on the head unit. */
    public Intent getLauncherIntent() {
        return launcherIntent;
    }

    public void setLauncherIntent(Intent launcherIntent) {
        this.launcherIntent = launcherIntent;
    }

    /** The package of the navigation app the user prefers, or null. */
    public String getFavoriteNavigationApp() {
        return favoriteNavigationApp;
    }

    /**
     * Package-private, so only code in this package changes the favorite.
     */
    void setFavoriteNavigationApp(String favoriteNavigationApp) {
        this.favoriteNavigationApp = favoriteNavigationApp;
    }
}
