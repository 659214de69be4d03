// Stands in for the cloud client library's region data (cloud client core).
package com.bosch.myspin.keyboardlib;

import com.bosch.softtec.cloud.client.sdk.myspin.common.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps of one region, in the region's order.
 */
public class RegionData {

    private final Region region;
    private final List<WhitelistApp> apps = new ArrayList<>();

    public RegionData(Region region) {
        this.region = region;
    }

    public Region getRegion() {
        return region;
    }

    public List<WhitelistApp> getApps() {
        return apps;
    }

    public void addApp(WhitelistApp app) {
        apps.add(app);
    }
}
