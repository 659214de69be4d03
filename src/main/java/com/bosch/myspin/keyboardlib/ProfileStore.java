/*
 * One shared instance of this class wraps a private SharedPreferences file holding the car-side
 * settings. Ordered lists, such as the launcher slots and the app history, are kept as one
 * newline-joined string through getList and putList, and sets through string sets. Every write
 * uses apply, which stores the change in memory at once and writes it to disk later. Launcher apps
 * are stored by their description and matched back against the app registry when read.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import android.text.TextUtils;
import android.util.Log;

import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.LauncherManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Persistent settings of the car screens and the built-in car apps, kept in the app's shared
 * preferences.
 */
public final class ProfileStore {

    private static final String PREFS_NAME = "com.bosch.myspin.PROFILE";
    private static final String KEY_MAP_TYPE = "com.bosch.myspin.PREF_MAP_TYPE";
    private static final String KEY_LAUNCHER_APPS = "com.bosch.myspin.PREF_LAUNCHER_APPS";
    private static final String KEY_HISTORY = "com.bosch.myspin.PREF_HISTORY";
    private static final String KEY_FIRSTNAME_LASTNAME = "com.bosch.myspin.PREF_FIRSTNAME_LASTNAME";
    private static final String KEY_HINT_ACKNOWLEDGED = "com.bosch.myspin.PREF_HINT_ACKNOWLEDGED";
    private static final String KEY_SETTING_ENABLED = "com.bosch.myspin.PREF_SETTING_ENABLED";
    private static final String KEY_OEM_PACKAGE = "com.bosch.myspin.PREF_OEM_PACKAGE";
    /** Separator of the ordered id lists; app ids never contain a line break. */
    private static final String SEPARATOR = "\n";

    /**
     * Created by the first getInstance call and kept for the process.
     */
    private static ProfileStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private ProfileStore(Context context) {
        // Keeps the application context, so the long-lived singleton never holds on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the single instance.
     */
    public static synchronized ProfileStore getInstance(Context context) {
        // Only the first caller's context is used; contexts passed later are ignored.
        if (instance == null) {
            instance = new ProfileStore(context);
        }
        return instance;
    }

    /**
     * @return true if the current language is written left to right.
     */
    public boolean isLeftToRight() {
        // Follows the current configuration's layout direction, not a stored value.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
    }

    /**
     * Returns a copy of the stored set, empty if none is stored.
     */
    public Set<String> getStringSet(String key) {
        // The set SharedPreferences returns must not be modified, so callers get a copy they can
        // change.
        return new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
    }

    public void putStringSet(String key, Set<String> values) {
        prefs.edit().putStringSet(key, values).apply();
    }

    /**
     * @return the map type of the maps app (1 roadmap, 2 satellite, 4 hybrid), roadmap by default.
     */
    public int getMapType() {
        // Returns 1 (roadmap) until a type is stored.
        return prefs.getInt(KEY_MAP_TYPE, 1);
    }

    public void setMapType(int mapType) {
        prefs.edit().putInt(KEY_MAP_TYPE, mapType).apply();
    }

    /**
     * @return true if the settings entry is shown on the car home screen
     */
    public boolean isSettingEnabled() {
        // Defaults to true, so the entry is shown until something stores false.
        return prefs.getBoolean(KEY_SETTING_ENABLED, true);
    }

    /**
     * @return the apps of the car home screen in their stored order; all apps until an order is stored
     */
    public List<AppInfo> getApps() {
        // Copies into a new list, so the caller may change it without touching the registry's
        // list.
        return new ArrayList<>(getLauncherApps());
    }

    /**
     * @return the launcher apps of the profile, in their stored order with null for an empty slot; all
     * apps until an order is stored
     */
    public Collection<AppInfo> getLauncherApps() {
        final List<AppInfo> allApps;
        try {
            // If the registry can't be reached, the result is an empty list rather than an
            // exception.
            allApps = LauncherManager.getInstance().getLauncher().getAppRegistry().getAllApps();
        } catch (WrappedKeyboardException e) {
            Log.w("MySpin:ProfileStore", "getLauncherApps: no app list, " + e.getMessage());
            return new ArrayList<>();
        }
        final List<String> ids = getList(KEY_LAUNCHER_APPS);
        if (ids.isEmpty()) {
            // No stored order yet, so the registry's list is returned as obtained.
            return allApps;
        }
        final List<AppInfo> apps = new ArrayList<>();
        // Example: stored "a\n\nb" gives ids [a, "", b] and apps [appA, null, appB]. If b is no
        // longer in the registry, its id matches nothing and is dropped, giving [appA, null].
        for (String id : ids) {
            if (id.isEmpty()) {
                apps.add(null);
            }
            for (AppInfo app : allApps) {
                if (id.equals(app.getDescription())) {
                    apps.add(app);
                    break;
                }
            }
        }
        return apps;
    }

    /**
     * Stores the launcher apps and their order; a null app is an empty slot, stored as an empty id.
     */
    public void setLauncherApps(List<AppInfo> apps) {
        final List<String> ids = new ArrayList<>();
        for (AppInfo app : apps) {
            // The description is the id that getLauncherApps matches against.
            ids.add(app != null ? app.getDescription() : "");
        }
        putList(KEY_LAUNCHER_APPS, ids);
    }

    public boolean isFirstnameLastname() {
        return prefs.getBoolean(KEY_FIRSTNAME_LASTNAME, true);
    }

    public void setFirstnameLastname(boolean firstnameLastname) {
        prefs.edit().putBoolean(KEY_FIRSTNAME_LASTNAME, firstnameLastname).apply();
    }

    public boolean isHintAcknowledged() {
        return prefs.getBoolean(KEY_HINT_ACKNOWLEDGED, false);
    }

    public void setHintAcknowledged(boolean acknowledged) {
        prefs.edit().putBoolean(KEY_HINT_ACKNOWLEDGED, acknowledged).apply();
    }

    /**
     * Records a launched app as the most recent one.
     *
     * @param appId the app id, ignored if null
     */
    public void addToHistory(String appId) {
        if (appId == null) {
            return;
        }
        final List<String> history = getList(KEY_HISTORY);
        // Removing first moves an existing id to the end: [x, y, z] plus y gives [x, z, y]. The
        // history has no size limit.
        history.remove(appId);
        history.add(appId);
        putList(KEY_HISTORY, history);
    }

    /**
     * Replaces the history.
     */
    public void setHistory(Set<String> appIds) {
        // The list takes the set's iteration order; a HashSet has no defined order, so the
        // most-recent-last order is only kept if the set preserves it.
        putList(KEY_HISTORY, new ArrayList<>(appIds));
    }

    /**
     * @return the ids of the launched apps, the most recent last
     */
    public List<String> getRecentApps() {
        return getList(KEY_HISTORY);
    }

    public void removeRecentApp(String appId) {
        final List<String> history = getList(KEY_HISTORY);
        // Writes only when the id was present.
        if (history.remove(appId)) {
            putList(KEY_HISTORY, history);
        }
    }

    /**
     * @return the package of the OEM data app of the profile, null if none is set
     */
    public String getOemPackage() {
        return prefs.getString(KEY_OEM_PACKAGE, null);
    }

    private List<String> getList(String key) {
        final String value = prefs.getString(key, "");
        // The limit -1 keeps trailing empty strings, so an empty slot at the end survives: "a\n"
        // reads as [a, ""]. An unset key gives an empty list.
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(SEPARATOR, -1)));
    }

    private void putList(String key, List<String> values) {
        // Joined with the same separator that getList splits on.
        prefs.edit().putString(key, TextUtils.join(SEPARATOR, values)).apply();
    }
}
