// Stands in for the cloud client library's whitelist service interface (cloud client core).
package com.bosch.myspin.keyboardlib;

import com.bosch.softtec.cloud.client.sdk.myspin.common.Region;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The whitelist cloud service: the apps, regions and categories of the active whitelist, and
 * its update from the cloud (request, then apply).
 */
public interface WhitelistProvider extends LiveService {

    /** Fetches an update in the background; the callback gets the result. */
    void requestUpdate(ResultCallback callback, WhitelistQuery query) throws IllegalStateException;

    /** Makes a fetched update the active whitelist. */
    void applyUpdate() throws IllegalStateException, ThriftException, IOException;

    RegionData getRegionData(Region region) throws IllegalStateException;

    List<Region> getRegions() throws IllegalStateException;

    Set<AppCategory> getCategories(Region region) throws IllegalStateException;
}
