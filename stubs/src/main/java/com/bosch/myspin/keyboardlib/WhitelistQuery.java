// Stands in for the cloud client library's whitelist update query (cloud client core).
package com.bosch.myspin.keyboardlib;

import com.bosch.softtec.cloud.client.sdk.myspin.common.Region;

/**
 * What a whitelist update asks for: the whitelist name and the region, by ISO code.
 */
public class WhitelistQuery {

    private final String name;
    private final Region region;

    /**
     * @throws IllegalArgumentException if the region code is no ISO country code
     */
    public WhitelistQuery(String name, String regionIsoCode) {
        this.name = name;
        this.region = regionIsoCode != null ? new Region(regionIsoCode) : null;
    }

    public String getName() {
        return name;
    }

    public Region getRegion() {
        return region;
    }
}
