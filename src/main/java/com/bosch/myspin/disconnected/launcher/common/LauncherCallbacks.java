package com.bosch.myspin.disconnected.launcher.common;

/**
 * Callbacks of the launcher pages to the activity that hosts them.
 */
public interface LauncherCallbacks {

    /**
     * The user leaves the connection pages: the connection attempt is stopped.
     */
    void onConnectivityReset();

    /**
     * The user asks for a connection to the vehicle.
     */
    void onConnectivityRequested();

    /**
     * Shows the pairing help page.
     */
    void showHelpPage();

    /**
     * Shows the connection status page.
     */
    void showDisconnectedPage();

    /**
     * The connection to the vehicle has been switched off.
     */
    void onConnectivityDisabled();

    /**
     * The connection to the vehicle has been switched on.
     */
    void onConnectivityEnabled();

    /**
     * The back button of a page was pressed.
     */
    void onBackPressed();

    /**
     * A page opened a child page. Hosts that show nothing around the page ignore it.
     */
    default void onChildPageOpened() {
    }

    /**
     * A page closed its last child page. Hosts that show nothing around the page ignore it.
     */
    default void onChildPageClosed() {
    }
}
