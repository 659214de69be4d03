// Stands in for the cloud client library's news service configuration (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Settings of the NewsService: the folder the news are stored in and the region they are for.
 */
public class NewsServiceConfig implements ConfigSource {

    private final String storagePath;
    private final String regionId;

    public NewsServiceConfig(String storagePath, String regionId) {
        this.storagePath = storagePath;
        this.regionId = regionId;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public String getRegionId() {
        return regionId;
    }
}
