package com.bosch.myspin.launcherlib;

/**
 * Describes a provider: name, url and version code.
 *
 * @see LauncherService#getProviders()
 */
public interface AppDescriptor {

    /**
     * @return provider name
     */
    String getName();

    /**
     * @return provider url
     */
    String getUrl();

    /**
     * @return provider version code
     */
    int getVersionCode();

    /**
     * @return focus priorities the provider supports, as bits: 1 = app (touch) priority,
     * 2 = server (focus control) priority
     */
    int getFocusPriorityFlags();
}
