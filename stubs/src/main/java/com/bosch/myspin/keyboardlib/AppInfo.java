// Stands in for the cloud client library's whitelist app struct (cloud client core).
package com.bosch.myspin.keyboardlib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One app of a whitelist, as read by WhitelistParser; the fields the parser leaves out (priority,
 * icon hashes, website, tags) are read by {@link #read(JsonObject)}. WhitelistCache reads the same
 * fields under a second set of names (app key = app id, vendor = company, large icon = tile,
 * bundled icon = integrated icon, web config = web app properties). Values the whitelist does not
 * carry read as unset.
 */
public class AppInfo {

    private final int id;
    private final String appId;
    private final String name;
    private final String description;
    private final String downloadId;
    private final String icon;
    private AppType appType;
    private Set<AllowedVehicle> allowedVehicleData;
    private String company;
    private Set<I18nName> i18nNames;
    private Set<I18nName> i18nDescriptions;
    private boolean integratedIcon;
    private String launchUrl;
    private AppProperties properties;
    private Set<String> unsupportedVersions;
    private String osVersionBlacklist;
    private String tile;
    private int textColor;
    private int iconId;
    private int tileId;
    private WebAppProperties webAppProperties;
    private Set<OAuthProvider> oAuthProviders;
    private int priority;
    private String iconHash;
    private String tileHash;
    private String website;
    private Set<String> tags;

    public AppInfo(int id, String appId, String name, String description, String downloadId, String icon) {
        this.id = id;
        this.appId = appId;
        this.name = name;
        this.description = description;
        this.downloadId = downloadId;
        this.icon = icon;
    }

    AppInfo(AppInfo o) {
        this(o.id, o.appId, o.name, o.description, o.downloadId, o.icon);
        appType = o.appType;
        allowedVehicleData = o.allowedVehicleData;
        company = o.company;
        i18nNames = o.i18nNames;
        i18nDescriptions = o.i18nDescriptions;
        integratedIcon = o.integratedIcon;
        launchUrl = o.launchUrl;
        properties = o.properties;
        unsupportedVersions = o.unsupportedVersions;
        osVersionBlacklist = o.osVersionBlacklist;
        tile = o.tile;
        textColor = o.textColor;
        iconId = o.iconId;
        tileId = o.tileId;
        webAppProperties = o.webAppProperties;
        oAuthProviders = o.oAuthProviders;
        priority = o.priority;
        iconHash = o.iconHash;
        tileHash = o.tileHash;
        website = o.website;
        tags = o.tags;
    }

    /**
     * Reads the fields that WhitelistParser leaves out from the app's JSON object: "priority",
     * "iconHash", "tileHash", "website", "tags" and the web app's "domain", "userAgent", "timeout".
     */
    void read(JsonObject json) {
        priority = json.has("priority") ? json.get("priority").getAsInt() : 0;
        iconHash = string(json, "iconHash");
        tileHash = string(json, "tileHash");
        website = string(json, "website");
        if (json.has("tags")) {
            tags = new HashSet<>();
            for (JsonElement tag : json.getAsJsonArray("tags")) {
                tags.add(tag.getAsString());
            }
        }
        if (webAppProperties != null && json.has("webAppProperties")) {
            webAppProperties.read(json.getAsJsonObject("webAppProperties"));
        }
    }

    static String string(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : null;
    }

    public int getId() {
        return id;
    }

    public String getAppKey() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isSetIcon() {
        return icon != null && !icon.isEmpty();
    }

    public String getIconHash() {
        return iconHash;
    }

    public boolean isSetIconHash() {
        return iconHash != null && !iconHash.isEmpty();
    }

    public String getTile() {
        return tile;
    }

    public String getLargeIcon() {
        return tile;
    }

    public boolean isSetLargeIcon() {
        return tile != null && !tile.isEmpty();
    }

    public String getLargeIconHash() {
        return tileHash;
    }

    public boolean isSetLargeIconHash() {
        return tileHash != null && !tileHash.isEmpty();
    }

    public boolean isIntegratedIcon() {
        return integratedIcon;
    }

    public boolean isIconBundled() {
        return integratedIcon;
    }

    public void setIntegratedIcon(boolean integratedIcon) {
        this.integratedIcon = integratedIcon;
    }

    public AppType getAppType() {
        return appType;
    }

    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    /** @return package name (download id), main activity (launch URL) and virtual flag */
    public AndroidInfo getAndroidInfo() {
        return new AndroidInfo(downloadId, launchUrl, properties != null && properties.isVirtualApp());
    }

    /** @return whether the app is a navigation app */
    public boolean isNavigation() {
        return properties != null && properties.isNavigation();
    }

    public Set<AllowedVehicle> getAllowedVehicles() {
        return allowedVehicleData;
    }

    public void setAllowedVehicleData(Set<AllowedVehicle> allowedVehicleData) {
        this.allowedVehicleData = allowedVehicleData;
    }

    public String getVendor() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getPriority() {
        return priority;
    }

    public String getWebsite() {
        return website;
    }

    public Set<String> getTags() {
        return tags != null ? tags : Collections.<String>emptySet();
    }

    public int getTagsSize() {
        return getTags().size();
    }

    public Set<I18nName> getLocalizedNames() {
        return i18nNames;
    }

    public void setI18nNames(Set<I18nName> i18nNames) {
        this.i18nNames = i18nNames;
    }

    public Set<I18nName> getLocalizedDescriptions() {
        return i18nDescriptions;
    }

    public void setI18nDescriptions(Set<I18nName> i18nDescriptions) {
        this.i18nDescriptions = i18nDescriptions;
    }

    public void setLaunchUrl(String launchUrl) {
        this.launchUrl = launchUrl;
    }

    public void setProperties(AppProperties properties) {
        this.properties = properties;
    }

    public void setUnsupportedVersions(Set<String> unsupportedVersions) {
        this.unsupportedVersions = unsupportedVersions;
    }

    public String getOsVersionBlacklist() {
        return osVersionBlacklist;
    }

    public boolean isSetOsVersionBlacklist() {
        return osVersionBlacklist != null;
    }

    public void setOsVersionBlacklist(String osVersionBlacklist) {
        this.osVersionBlacklist = osVersionBlacklist;
    }

    public void setTile(String tile) {
        this.tile = tile;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setTileId(int tileId) {
        this.tileId = tileId;
    }

    public WebAppProperties getWebConfig() {
        return webAppProperties;
    }

    public void setWebAppProperties(WebAppProperties webAppProperties) {
        this.webAppProperties = webAppProperties;
    }

    public Set<OAuthProvider> getOAuthProviders() {
        return oAuthProviders;
    }

    public void setOAuthProviders(Set<OAuthProvider> oAuthProviders) {
        this.oAuthProviders = oAuthProviders;
    }

    /**
     * The Android side of an app.
     */
    public static class AndroidInfo {

        private final String packageName;
        private final String mainActivity;
        private final boolean virtual;

        AndroidInfo(String packageName, String mainActivity, boolean virtual) {
            this.packageName = packageName;
            this.mainActivity = mainActivity;
            this.virtual = virtual;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getMainActivity() {
            return mainActivity;
        }

        public boolean isVirtual() {
            return virtual;
        }
    }
}
