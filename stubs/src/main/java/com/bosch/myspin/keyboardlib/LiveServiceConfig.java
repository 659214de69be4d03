// Stands in for the cloud client library's client configuration (cloud client core).
package com.bosch.myspin.keyboardlib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the cloud client: the region URLs tried in order, the endpoint path resolved
 * against them, the client id, the app and OS information sent with every request, and whether
 * the cloud may be used at all.
 */
public class LiveServiceConfig {

    private final Context context;
    private boolean enabled;
    private boolean cloudEnabled;
    private String[] regionUrls;
    private String clientId;
    private String endpoint;
    private String encoderPath;
    private String packageName;
    private String appVersion;
    private Map<SystemPropertyKey, String> osInfo = new HashMap<>();
    private final Map<Integer, String> parameters = new HashMap<>();

    public LiveServiceConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isCloudEnabled() {
        return cloudEnabled;
    }

    public void setCloudEnabled(boolean cloudEnabled) {
        this.cloudEnabled = cloudEnabled;
    }

    public String[] getRegionUrls() {
        return regionUrls;
    }

    public void setRegionUrls(String[] regionUrls) {
        this.regionUrls = regionUrls;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /** Kept as given; the client does not read it. */
    public void setEncoderPath(String encoderPath) {
        this.encoderPath = encoderPath;
    }

    /** Kept as given under its key; the client does not read it. */
    public void setParameter(int key, String value) {
        parameters.put(key, value);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public Map<SystemPropertyKey, String> getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(HashMap<SystemPropertyKey, String> osInfo) {
        this.osInfo = osInfo;
    }
}
