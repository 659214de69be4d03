// Stands in for the cloud client library's whitelist struct (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.util.HashSet;
import java.util.Set;

/**
 * A whitelist: apps, regions listing app ids, categories, name and customer. The struct info is
 * the whitelist's version; lastUpdated is its revision, which the cloud compares with the one a
 * client holds. The response info carries the status of an update answer (0 changes, 120 none).
 * Some fields have a second accessor name, used by the other callers of the same field.
 */
public class Whitelist {

    private StructInfo structInfo;
    private ResponseInfo responseInfo;
    private Set<UpdatedApp> updatedApps;
    private Set<Region2> regionLists;
    private long lastUpdated;
    private Set<Category> categories;
    private String whitelistName;
    private String customer;

    public Whitelist() {
    }

    public Whitelist(StructInfo structInfo) {
        this.structInfo = structInfo;
    }

    /** Deep copy: apps, regions and categories of the copy can be changed without touching the original. */
    public Whitelist(Whitelist other) {
        structInfo = other.structInfo;
        responseInfo = other.responseInfo;
        lastUpdated = other.lastUpdated;
        whitelistName = other.whitelistName;
        customer = other.customer;
        if (other.updatedApps != null) {
            updatedApps = new HashSet<>();
            for (UpdatedApp app : other.updatedApps) {
                updatedApps.add(new UpdatedApp(app));
            }
        }
        if (other.regionLists != null) {
            regionLists = new HashSet<>();
            for (Region2 region : other.regionLists) {
                regionLists.add(new Region2(region));
            }
        }
        if (other.categories != null) {
            categories = new HashSet<>();
            for (Category category : other.categories) {
                categories.add(new Category(category));
            }
        }
    }

    public StructInfo getStructInfo() {
        return structInfo;
    }

    public void setStructInfo(StructInfo structInfo) {
        this.structInfo = structInfo;
    }

    /** The version is the struct info. */
    public StructInfo getVersion() {
        return structInfo;
    }

    public void setVersion(StructInfo version) {
        this.structInfo = version;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setResponseInfo(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    /** The status of an update answer is its response info. */
    public ResponseInfo getStatus() {
        return responseInfo;
    }

    public Set<UpdatedApp> getUpdatedApps() {
        return updatedApps;
    }

    public Set<UpdatedApp> getApps() {
        return updatedApps;
    }

    public void setUpdatedApps(Set<UpdatedApp> updatedApps) {
        this.updatedApps = updatedApps;
    }

    public boolean isSetUpdatedApps() {
        return updatedApps != null;
    }

    public Set<Region2> getRegionLists() {
        return regionLists;
    }

    public Set<Region2> getRegions() {
        return regionLists;
    }

    public void setRegionLists(Set<Region2> regionLists) {
        this.regionLists = regionLists;
    }

    public void setRegions(Set<Region2> regions) {
        this.regionLists = regions;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /** The revision is the last update time. */
    public long getRevision() {
        return lastUpdated;
    }

    public void setRevision(long revision) {
        this.lastUpdated = revision;
    }

    public Set<Category> getCategories() {
        return categories;
    }

    public void setCategories(Set<Category> categories) {
        this.categories = categories;
    }

    public boolean isSetCategories() {
        return categories != null;
    }

    public String getWhitelistName() {
        return whitelistName;
    }

    public String getName() {
        return whitelistName;
    }

    public void setWhitelistName(String whitelistName) {
        this.whitelistName = whitelistName;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }
}
