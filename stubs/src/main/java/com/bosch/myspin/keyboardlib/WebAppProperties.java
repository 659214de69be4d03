// Stands in for the cloud client library's web app struct (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Web side of a web app: its start URL and account data. WhitelistCache reads it as web config
 * (start URL = app URL; domain, user agent and timeout are not carried by the whitelist).
 */
public class WebAppProperties {

    private String appUrl;
    private String username;
    private String password;
    private String nativeId;

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNativeId(String nativeId) {
        this.nativeId = nativeId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getStartUrl() {
        return appUrl;
    }

    public String getDomain() {
        return null;
    }

    public String getUserAgent() {
        return null;
    }

    public int getTimeout() {
        return 0;
    }
}
