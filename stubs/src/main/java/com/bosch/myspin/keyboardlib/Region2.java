// Stands in for the cloud client library's region list struct (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps of one region of a whitelist, by app id, in display order.
 */
public class Region2 {

    private final String code;
    private List<Integer> apps;

    public Region2(String code) {
        this.code = code;
    }

    Region2(Region2 other) {
        this.code = other.code;
        this.apps = other.apps != null ? new ArrayList<>(other.apps) : null;
    }

    public String getIsoCode() {
        return code;
    }

    public List<Integer> getApps() {
        return apps;
    }

    public List<Integer> getAppIds() {
        return apps;
    }

    public int getAppIdsSize() {
        return apps != null ? apps.size() : 0;
    }

    public void setApps(List<Integer> apps) {
        this.apps = apps;
    }

    @Override
    public String toString() {
        return code;
    }
}
