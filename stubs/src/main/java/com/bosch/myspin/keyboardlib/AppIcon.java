// Stands in for the cloud client library's app icon reference (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Location of an app icon ("file://" in the icon folder or "asset://"), with its hash if known.
 */
public class AppIcon {

    private final String url;
    private final String hash;

    public AppIcon(String url) {
        this(url, null);
    }

    public AppIcon(String url, String hash) {
        this.url = url;
        this.hash = hash;
    }

    public String getUrl() {
        return url;
    }
}
