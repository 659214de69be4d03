// Stands in for the cloud client library's app transfer object (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An app of a region as handed out by the whitelist service, built by WhitelistCache from the
 * whitelist's app info.
 */
public class WhitelistApp {

    private String appKey;
    private AppType type;
    private String name;
    private String description;
    private String vendor;
    private int priority;
    private String website;
    private Map<String, String> localizedNames;
    private Map<String, String> localizedDescriptions;
    private String packageName;
    private String mainActivity;
    private boolean virtual;
    private boolean navigation;
    private List<String> tags;
    private AppIcon icon;
    private AppIcon largeIcon;
    private long appState;
    private Set<VehicleInfo> allowedVehicles;
    private final Set<AppCategory> categories = new HashSet<>();
    private WebAppConfig webConfig;
    private String userName;
    private String password;
    private Set<OAuthProviderInfo> oAuthProviders;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public AppType getType() {
        return type;
    }

    public void setType(AppType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setLocalizedNames(Map<String, String> localizedNames) {
        this.localizedNames = localizedNames;
    }

    public void setLocalizedDescriptions(Map<String, String> localizedDescriptions) {
        this.localizedDescriptions = localizedDescriptions;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setMainActivity(String mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public void setNavigation(boolean navigation) {
        this.navigation = navigation;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public AppIcon getIcon() {
        return icon;
    }

    public void setIcon(AppIcon icon) {
        this.icon = icon;
    }

    public AppIcon getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(AppIcon largeIcon) {
        this.largeIcon = largeIcon;
    }

    /** @param appState the time (ms) since which the app is in the whitelist */
    public void setAppState(long appState) {
        this.appState = appState;
    }

    public Set<VehicleInfo> getAllowedVehicles() {
        return allowedVehicles;
    }

    public void setAllowedVehicles(Set<VehicleInfo> allowedVehicles) {
        this.allowedVehicles = allowedVehicles;
    }

    /** @return the categories of the app; callers add to this set */
    public Set<AppCategory> getCategories() {
        return categories;
    }

    public void setWebConfig(WebAppConfig webConfig) {
        this.webConfig = webConfig;
    }

    /** The account of a web app that the page is given. */
    public void setAccount(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public void setOAuthProviders(Set<OAuthProviderInfo> oAuthProviders) {
        this.oAuthProviders = oAuthProviders;
    }

    public String getIdentifier() {
        return appKey;
    }

    public AppType getAppType() {
        return type;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public boolean isNavigation() {
        return navigation;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVendor() {
        return vendor;
    }

    public int getPriority() {
        return priority;
    }

    public Map<String, String> getLocalizedNames() {
        return localizedNames;
    }

    public Map<String, String> getLocalizedDescriptions() {
        return localizedDescriptions;
    }

    /** The icon shown once the app is installed. */
    public AppIcon getInstalledIcon() {
        return largeIcon;
    }

    /** Icons are stored under the app key. */
    public String getIconId() {
        return appKey;
    }

    /** The whitelist carries no app version. */
    public String getVersion() {
        return null;
    }

    /** The whitelist carries no minimum version. */
    public String getMinimumVersion() {
        return null;
    }

    public boolean isFeatured() {
        return tags != null && tags.contains("featured");
    }

    /** The licence of a web app: its account and start url; null for other apps. */
    public LicenseInfo getLicense() {
        return webConfig != null ? new LicenseInfo(appKey, userName, password, webConfig.getStartUrl()) : null;
    }

    /** The OAuth providers of a web app, null if it has none. */
    public List<OAuthProviderConfig> getAuthSessions() {
        if (oAuthProviders == null) {
            return null;
        }
        final List<OAuthProviderConfig> providers = new ArrayList<>();
        for (OAuthProviderInfo provider : oAuthProviders) {
            providers.add(new OAuthProviderConfig(provider.getId(), provider.getName(), provider.getScope(),
                    provider.getAuthorizationUrl(), provider.getTokenUrl(), provider.getLogoutUrl()));
        }
        return providers;
    }
}
