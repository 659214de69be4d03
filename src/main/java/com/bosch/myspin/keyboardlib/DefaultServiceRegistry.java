/*
 * Answers the launcher's feature questions with fixed values, apart from one that follows the live
 * connection. Every device and server is accepted, auto-start is allowed and enabled, and
 * whitelist, analytics and news are supported but reported unavailable in China. Embedded
 * navigation is offered only while the current IVI connection reports a navigation capability. No
 * OEM package name is set.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Feature flags of the standard launcher: every phone is supported, the cloud services run
 * outside China, the car's own navigation is offered while the connected car has one, and no OEM
 * data app.
 */
public class DefaultServiceRegistry implements ServiceRegistry {

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isDeviceSupported() {
        return true;
    }

    @Override
    public AppConfig getAppConfiguration() {
        return AppConfig.getInstance();
    }

    @Override
    public boolean isOutdatedServer() {
        return false;
    }

    @Override
    public boolean isEmbeddedNavigationAvailable() {
        // Asked again on each call, so the answer follows whichever car is connected at that
        // moment.
        return ConnectionListener.getInstance().getIviConnection().hasNavigationCapability();
    }

    @Override
    public boolean isEmbeddedNavigationAllowed() {
        return true;
    }

    @Override
    public boolean isAppAutoStartAllowed() {
        return true;
    }

    @Override
    public boolean isAutoStartEnabled() {
        return true;
    }

    @Override
    public boolean isWhitelistSupported() {
        return true;
    }

    @Override
    public boolean isAnalyticsSupported() {
        return true;
    }

    @Override
    public boolean isNewsSupported() {
        return true;
    }

    @Override
    public boolean isWhitelistAvailableInChina() {
        return false;
    }

    @Override
    public boolean isAnalyticsAvailableInChina() {
        return false;
    }

    @Override
    public boolean isNewsAvailableInChina() {
        return false;
    }

    @Override
    public String getOemPackageName() {
        // Null means no OEM data app is named.
        return null;
    }
}
