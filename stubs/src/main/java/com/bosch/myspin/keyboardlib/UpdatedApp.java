// Stands in for the cloud client library's whitelist app entry (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * An app of a whitelist with the time since which it is in the list. Its app info is also
 * called its meta data.
 */
public class UpdatedApp {

    private final AppInfo appInfo;
    private long availableSince;

    public UpdatedApp(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public UpdatedApp(UpdatedApp other) {
        this.appInfo = other.appInfo != null ? new AppInfo(other.appInfo) : null;
        this.availableSince = other.availableSince;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public AppInfo getMetaData() {
        return appInfo;
    }

    public long getAvailableSince() {
        return availableSince;
    }

    public void setAvailableSince(long availableSince) {
        this.availableSince = availableSince;
    }

    /** @return the time (ms) since which the app is in the whitelist, 0 if unknown */
    public long getAppState() {
        return availableSince;
    }
}
