/*
 * Whitelist entry of one app, filled in once through the nested builder and then only read. The
 * type field picks the launch path and the descriptor flags. The allowed flag picks the icon and
 * decides whether the service lists the app. The key serves as identity, package name and
 * description. getPackageInfo turns the entry into the record the service consumes, and
 * createLaunchIntent turns it into an intent for the phone.
 */
package com.bosch.myspin.launcherlib.internal;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.IconCache;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AppLicense;
import com.bosch.myspin.launcherlib.AppType;
import com.bosch.myspin.launcherlib.AuthSession;
import com.bosch.myspin.launcherlib.Category;
import com.bosch.myspin.serverimpl.whitelist.PackageDescriptor;
import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serverimpl.whitelist.PackageManagerExtension;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An app of the current whitelist, built by the {@link AppListManager}.
 */
public class AppInfoImpl implements AppInfo {

    /**
     * Decides the branch in createLaunchIntent and the virtual and web flags of the descriptor;
     * VIRTUAL and WEB are the cases handled apart.
     */
    private AppType type;
    private String name;
    private String description;
    private String key;
    /**
     * Starts as an empty map so getLocalizedName never looks up in null; setLocalizedNames keeps
     * this by swapping a null map for an empty one.
     */
    private Map<String, String> localizedNames = Collections.emptyMap();
    private Map<String, String> localizedDescriptions = Collections.emptyMap();
    private String version;
    private boolean virtual;
    private String virtualActivity;
    private boolean navigation;
    private String vendor;
    private int priority;
    private String minimumVersion;
    private boolean featured;
    private boolean allowed;
    private Set<Category> categories = Collections.emptySet();
    private Drawable icon;
    private String iconUrl;
    /**
     * getIcon prefers this over icon, but only while the app is allowed.
     */
    private Drawable installedIcon;
    private String iconId;
    private AppLicense license;
    private String webActivity;
    private List<AuthSession> sessions;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getLocalizedName(Locale locale) {
        // Looks up by language code only, so Locale.GERMANY and Locale.GERMAN both hit the "de"
        // entry; a null locale skips the lookup.
        final String localized = locale != null ? localizedNames.get(locale.getLanguage()) : null;
        // Falls back to the name last set by setName or setLocalizedNames, whichever ran later.
        return localized != null ? localized : name;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public AppType getAppType() {
        return type;
    }

    @Override
    public String getPackageName() {
        return key;
    }

    @Override
    public Set<Category> getRegions() {
        return categories;
    }

    /**
     * @return the activity of a virtual app, null for other apps
     */
    @Override
    public String getTitle() {
        return virtualActivity;
    }

    /**
     * @return the whitelist identifier, the package name the launcher and the screens know the app by
     */
    @Override
    public String getDescription() {
        return getKey();
    }

    @Override
    public AppType getInstallState() {
        return type;
    }

    @Override
    public AppLicense getLicense() {
        return license;
    }

    @Override
    public List<AuthSession> getSessions() {
        return sessions;
    }

    @Override
    public boolean isInstalled() {
        // Installation is not checked; the result is the allowed flag, read through isAvailable.
        return isAvailable();
    }

    /**
     * @return the localized names, keyed by language
     */
    @Override
    public Map<String, String> getMetadata() {
        return localizedNames;
    }

    /**
     * @return 0, the whitelist has no app size
     */
    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public Intent createLaunchIntent(Context context, boolean shouldClear) {
        // A new extension is made on each call from the caller's context, so the entry holds no
        // package manager.
        final PackageManagerExtension packageManager =
                new PackageManagerExtension(context.getPackageManager(), context.getPackageName());
        final Intent intent;
        // Virtual apps start their activity by name, web apps open the HTML container for the key,
        // and all others use the package's launch intent.
        if (type == AppType.VIRTUAL) {
            intent = packageManager.getLaunchIntentForActivity(virtualActivity);
        } else if (type == AppType.WEB) {
            // Without a license a web app yields no intent, and the caller gets null.
            intent = license != null ? packageManager.getHtmlContainerAppIntent(webActivity, key) : null;
        } else {
            intent = packageManager.getMySpinLaunchIntentForPackage(key);
        }
        // The flag is only added to an existing intent, so a null result is returned as null
        // instead of failing.
        if (intent != null && shouldClear) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    /**
     * @return true if the app can be used on the head unit
     */
    public boolean isAvailable() {
        return allowed;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    /**
     * @return true for an app built into this app (a virtual app, whose activity is in the own package)
     */
    public boolean isEmbedded() {
        return virtual;
    }

    /**
     * @return the url of the web app, null for other apps
     */
    public String getUrl() {
        return license != null ? license.getUrl() : null;
    }

    @Override
    public Drawable getIcon() {
        // Example: an allowed app with an installed icon shows that icon. A disallowed app, or one
        // with no installed icon, shows the whitelist icon, which may itself be null.
        return allowed && installedIcon != null ? installedIcon : icon;
    }

    /**
     * @param context gives the files folder of the icon cache
     * @return the whitelist entry of the app for the MySpinService; the entry of an app that is not
     *         allowed skips validation, so the head unit does not list it
     */
    public PackageInfo getPackageInfo(Context context) {
        // skipValidation and enabled always take opposite values, both driven by allowed. The
        // activity name is the description, not the virtual activity.
        final PackageDescriptor descriptor = new PackageDescriptor.Builder()
                .setSkipValidation(!allowed)
                .setEnabled(allowed)
                .setVirtualApp(type == AppType.VIRTUAL)
                .setHtmlContainerApp(type == AppType.WEB)
                // PackageInfo keeps the fullscreen flag as the one NavigateToHandler finds navigation apps by.
                .setFullscreen(navigation)
                .setActivityName(description)
                .setParameters(localizedNames)
                .setIconPath(IconCache.getInstance().getIconFile(context, iconUrl, icon, key,
                        ControllerAccess.getControllerImpl().getWhitelistImpl()))
                .setAllowedIds(Arrays.asList(1, 2, 3))
                .setPriority(priority)
                .build();
        // The service starts a virtual app and finds it as navigation app by its activity; the
        // icon is looked up by the package name, so both carry the activity.
        final String id = type == AppType.VIRTUAL ? virtualActivity : getDescription();
        // Both ids are the same string: for a virtual app with activity X the record is (X, X,
        // descriptor), for any other app it is the key twice.
        return new PackageInfo(id, id, descriptor);
    }

    @Override
    public boolean equals(Object o) {
        // Identity rests on the key alone, so two entries with the same key but different types,
        // names or flags are equal and collapse in sets and maps.
        return o instanceof AppInfoImpl && getKey() != null && getKey().equals(((AppInfoImpl) o).getKey());
    }

    @Override
    public int hashCode() {
        // Hashes the key just as equals compares it; a null key hashes to 0.
        return getKey() != null ? getKey().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AppInfo[" + getKey() + ", " + type + "]";
    }

    /**
     * Builds an {@link AppInfoImpl}.
     */
    public static class Builder {

        /**
         * The builder fills this one instance in place and build returns the same object. Reusing
         * a builder after build therefore changes the app already handed out.
         */
        private final AppInfoImpl app = new AppInfoImpl();

        public Builder setType(AppType type) {
            app.type = type;
            return this;
        }

        public Builder setName(String name) {
            app.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            app.description = description;
            return this;
        }

        public Builder setKey(String key) {
            app.key = key;
            return this;
        }

        /**
         * @param localizedNames names keyed by language, may be null
         * @param defaultName name for other languages
         * @return this builder
         */
        public Builder setLocalizedNames(Map<String, String> localizedNames, String defaultName) {
            // A null map becomes an empty one, so lookups need no null check. The default name
            // overwrites any value set earlier by setName.
            app.localizedNames = localizedNames != null ? localizedNames : Collections.<String, String>emptyMap();
            app.name = defaultName;
            return this;
        }

        public Builder setLocalizedDescriptions(Map<String, String> localizedDescriptions, String defaultDescription) {
            app.localizedDescriptions = localizedDescriptions != null
                    ? localizedDescriptions : Collections.<String, String>emptyMap();
            app.description = defaultDescription;
            return this;
        }

        public Builder setVersion(String version) {
            app.version = version;
            return this;
        }

        public Builder setVirtual(boolean virtual, String activity) {
            // The flag feeds isEmbedded, and the activity feeds launching and the service id.
            // Which launch branch runs depends on the type from setType, not on this flag.
            app.virtual = virtual;
            app.virtualActivity = activity;
            return this;
        }

        /**
         * @param navigation whether the whitelist marks the app as a navigation app
         * @return this builder
         */
        public Builder setNavigation(boolean navigation) {
            app.navigation = navigation;
            return this;
        }

        public Builder setVendor(String vendor) {
            app.vendor = vendor;
            return this;
        }

        public Builder setPriority(int priority) {
            app.priority = priority;
            return this;
        }

        public Builder setMinimumVersion(String minimumVersion) {
            app.minimumVersion = minimumVersion;
            return this;
        }

        public Builder setFeatured(boolean featured) {
            app.featured = featured;
            return this;
        }

        public Builder setAllowed(boolean allowed) {
            app.allowed = allowed;
            return this;
        }

        public Builder setCategories(Set<Category> categories) {
            // Stored as given, null included; the empty-set default only holds if this is never
            // called.
            app.categories = categories;
            return this;
        }

        public Builder setIcons(Drawable icon, String iconUrl, Drawable installedIcon, String iconId) {
            app.icon = icon;
            app.iconUrl = iconUrl;
            app.installedIcon = installedIcon;
            app.iconId = iconId;
            return this;
        }

        public Builder setLicense(AppLicense license, String webActivity, List<AuthSession> sessions) {
            // The license decides whether a web app can be launched and what getUrl returns. The
            // activity names the HTML container, and the sessions are returned as given.
            app.license = license;
            app.webActivity = webActivity;
            app.sessions = sessions;
            return this;
        }

        public AppInfoImpl build() {
            return app;
        }
    }
}
