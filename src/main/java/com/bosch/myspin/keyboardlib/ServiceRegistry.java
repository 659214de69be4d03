/*
 * Declares read-only queries for the product's feature flags and its configuration. Nothing can be
 * set through it. Whitelist, analytics and news each have a general support flag and a separate
 * China availability flag, and callers read the two on their own.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Feature flags of the product the launcher runs in.
 *
 * @see ServiceLocator
 */
public interface ServiceRegistry {

    boolean isDebugEnabled();

    boolean isDeviceSupported();

    AppConfig getAppConfiguration();

    boolean isOutdatedServer();

    boolean isEmbeddedNavigationAvailable();

    boolean isEmbeddedNavigationAllowed();

    boolean isAppAutoStartAllowed();

    boolean isAutoStartEnabled();

    boolean isWhitelistSupported();

    boolean isAnalyticsSupported();

    boolean isNewsSupported();

    boolean isWhitelistAvailableInChina();

    boolean isAnalyticsAvailableInChina();

    boolean isNewsAvailableInChina();

    /**
     * @return the package of the OEM data app, or null if the product has none
     */
    String getOemPackageName();
}
