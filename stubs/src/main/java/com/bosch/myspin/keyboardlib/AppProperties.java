// Stands in for the cloud client library's app property struct (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Flags of a whitelist app.
 */
public class AppProperties {

    private final boolean whileMoving;
    private final boolean virtualApp;
    private final boolean navigation;

    public AppProperties(boolean whileMoving, boolean virtualApp, boolean navigation) {
        this.whileMoving = whileMoving;
        this.virtualApp = virtualApp;
        this.navigation = navigation;
    }

    public boolean isVirtualApp() {
        return virtualApp;
    }

    public boolean isNavigation() {
        return navigation;
    }
}
