package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.launcherlib.Region;

/**
 * Entry point for obtaining, removing and reconfiguring cloud LiveServices; implemented by the
 * LiveServiceFactory singleton.
 */
public interface CloudServiceProvider {

    /**
     * Returns a new instance of a {@link LiveService} with the given type. If the requested service
     * isn't supported by application, a CloudServiceException is thrown.
     * @param clazz type of service
     * @param <T> type of service
     * @return the service instance
     * @throws CloudException2 if the service could not be provided
     */
    <T extends LiveService> T getService(Class<T> clazz) throws CloudException2;

    /**
     * Removes the service of the given class.
     *
     * @param serviceClass class type of the service to remove
     */
    void removeService(final Class<? extends LiveService> serviceClass);

    /**
     * Method is called when the region changes.
     *
     * @param oldRegion the former region
     * @param newRegion the new region
     */
    void onRegionChanged(final Region oldRegion, final Region newRegion);

    /**
     * Unloads the whitelist service.
     */
    void unloadWhitelist();
}
