package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Persistent settings of the car screens and the built-in car apps, kept in the app's shared
 * preferences.
 */
public final class ProfileStore {

    private static final String PREFS_NAME = "com.bosch.myspin.PROFILE";
    private static final String KEY_MAP_TYPE = "com.bosch.myspin.PREF_MAP_TYPE";

    private static ProfileStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private ProfileStore(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the single instance.
     */
    public static synchronized ProfileStore getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileStore(context);
        }
        return instance;
    }

    /**
     * @return true if the current language is written left to right.
     */
    public boolean isLeftToRight() {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
    }

    /**
     * Returns a copy of the stored set, empty if none is stored.
     */
    public Set<String> getStringSet(String key) {
        return new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
    }

    public void putStringSet(String key, Set<String> values) {
        prefs.edit().putStringSet(key, values).apply();
    }

    /**
     * @return the map type of the maps app (1 roadmap, 2 satellite, 4 hybrid), roadmap by default.
     */
    public int getMapType() {
        return prefs.getInt(KEY_MAP_TYPE, 1);
    }

    public void setMapType(int mapType) {
        prefs.edit().putInt(KEY_MAP_TYPE, mapType).apply();
    }
}
