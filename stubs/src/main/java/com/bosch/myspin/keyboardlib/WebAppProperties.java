// Stands in for the cloud client library's web app struct (cloud client core).
package com.bosch.myspin.keyboardlib;

import com.google.gson.JsonObject;

/**
 * Web side of a web app: its start URL, account data, domain, user agent and timeout. WhitelistCache
 * reads it as web config (start URL = app URL).
 */
public class WebAppProperties {

    private String appUrl;
    private String username;
    private String password;
    private String nativeId;
    private String domain;
    private String userAgent;
    private int timeout;

    /**
     * Reads the fields that WhitelistParser leaves out from the JSON object: "domain", "userAgent",
     * "timeout".
     */
    void read(JsonObject json) {
        domain = AppInfo.string(json, "domain");
        userAgent = AppInfo.string(json, "userAgent");
        timeout = json.has("timeout") ? json.get("timeout").getAsInt() : 0;
    }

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
        return domain;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getTimeout() {
        return timeout;
    }
}
