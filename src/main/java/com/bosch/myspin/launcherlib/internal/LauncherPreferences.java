package com.bosch.myspin.launcherlib.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bosch.myspin.launcherlib.R;
import com.bosch.myspin.serversdk.IviInfoListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Class to store and retrieve properties, which persist application restart.
 */
public class LauncherPreferences implements IviInfoListener {

    /**
     * Key to read boolean flag whether whitelist update from Cloud is enabled.
     * The default value for the flag, in case it was not set before is false.
     */
    private static final String PREF_CLOUD_WHITELIST_ENABLED
            = "com.bosch.myspin.PREF_CLOUD_WHITELIST_ENABLED";
    /**
     * Key to read boolean flag whether news update from cloud is enabled.
     * The default value for the flag, in case it was not set before is false.
     */
    private static final String PREF_CLOUD_NEWS_ENABLED
            = "com.bosch.myspin.PREF_CLOUD_NEWS_ENABLED";
    /**
     * Key to read boolean flag whether analytics upload to cloud is enabled.
     * The default value for the flag, in case it was not set before is false.
     */
    private static final String PREF_CLOUD_ANALYTICS_ENABLED
            = "com.bosch.myspin.PREF_CLOUD_ANALYTICS_ENABLED";
    /**
     * Key to read string set of the preferred keyboards.
     * The default value for the set, in case it was not set before is an empty set.
     */
    private static final String PREF_PREFERRED_KEYBOARDS
            = "com.bosch.myspin.PREF_PREFERRED_KEYBOARDS";
    /**
     * Key to read String flag which defines the favorite navigation app.
     * The default value for the favorite navigation app package name is null,
     * in case it was not set before.
     */
    private static final String PREF_FAVORITE_NAVIGATION_PACKAGE
            = "com.bosch.myspin.PREF_FAVORITE_NAVIGATION_PACKAGE";
    /**
     * Key to read String flag which defines the auto start app.
     * The default value for the auto start app package name is null,
     * in case it was not set before.
     */
    private static final String PREF_AUTO_START_APP_PACKAGE_NAME
            = "com.bosch.myspin.PREF_AUTO_START_APP_PACKAGE_NAME";
    /**
     * Key to read String flag which defines the OEM data app.
     * The default value for the OEM data app package name is null,
     * in case it was not set before.
     */
    private static final String PREF_OEM_DATA_APP_PACKAGE
            = "com.bosch.myspin.PREF_OEM_DATA_APP_PACKAGE";
    /**
     * Key to read String flag which defines the car's preferred region.
     * The default value for the car's preferred region is null, in case it was not set before.
     */
    private static final String PREF_PREFERRED_REGION
            = "com.bosch.myspin.PREF_PREFERRED_REGION";
    /**
     * Key to read String flag which defines the whitelist currently used by Launcher.
     * The default value for the whitelist is null, in case it was not set before.
     */
    private static final String PREF_CURRENT_WHITELIST
            = "com.bosch.myspin.PREF_CURRENT_WHITELIST";

    /**
     * Key to read String flag which defines the ivi info about protocol version.
     */
    private static final String PREF_IVI_PROTOCOL_VERSION
            = "com.bosch.myspin.PREF_IVI_PROTOCOL_VERSION";

    /**
     * Key to read String flag which defines the ivi info about micro versions.
     */
    private static final String PREF_IVI_MAINMICRO_VERSION
            = "com.bosch.myspin.PREF_IVI_MAINMICRO_VERSION";

    /**
     * Key to read String flag which defines the ivi info about sub micro versions.
     */
    private static final String PREF_IVI_SUBMICRO_VERSION
            = "com.bosch.myspin.PREF_IVI_SUBMICRO_VERSION";

    /**
     * Key to read String flag which defines the ivi info about canbus versions.
     */
    private static final String PREF_IVI_CANSIGNAL_VERSION
            = "com.bosch.myspin.PREF_IVI_CANSIGNAL_VERSION";

    /**
     * Key to read String flag which defines the name of the IVI info tainment system.
     */
    private static final String PREF_IVI_INFOTAINMENT_NAME
            = "com.bosch.myspin.PREF_IVI_INFOTAINMENT_NAME";

    /**
     * Key to read String flag which defines the ivi info about firmware version E.
     */
    private static final String PREF_IVI_FIRMWARE_VERSION_E
            = "com.bosch.myspin.PREF_IVI_FIRMWARE_VERSION_E";

    /**
     * Key to read String flag which defines the ivi info about firmware version F.
     */
    private static final String PREF_IVI_FIRMWARE_VERSION_F
            = "com.bosch.myspin.PREF_IVI_FIRMWARE_VERSION_F";

    /**
     * Key to read Set flag which defines the news item states.
     * The default value for the news item states is an empty set, in case it was not set before.
     */
    public static final String PREF_NEWS_ITEM_STATES_SET
            = "com.bosch.myspin.PREF_NEWS_ITEM_STATES_SET";

    /** Our current context. */
    private Context context;
    /** The shared preferences. */
    private SharedPreferences prefs;

    /** The instance. */
    private static LauncherPreferences instance;

    /** Private standard constructor. */
    private LauncherPreferences(Context context) {
        super();
        // Keep only the application context, because this object lives as long as the static
        // singleton and would otherwise keep a short-lived context alive.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(
                "com.bosch.myspin.launcherlib.LAUNCHER_LIB_SHARED_PREFERENCE", Context.MODE_PRIVATE);
    }

    /**
     * @param context The Context, from which the LauncherPreferences are initialized.
     * @return An instance of LauncherPreferences.
     */
    public static LauncherPreferences getInstance(Context context) {
        // The instance is created once, so the context passed on the first call decides which
        // preferences file is used and later contexts are ignored.
        if (instance == null) {
            instance = new LauncherPreferences(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return The UDP listener port number.
     */
    public int getUdpListenerPort() {
        // The port is stored as text, so a stored value or resource default that is not a decimal
        // integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(prefs.getString("com.bosch.myspin.DEBUG_PREF_UDP_LISTENER_PORT",
                context.getResources().getString(R.string.mys_default_udp_listener_port)));
    }

    /**
     * Save the UDP listener port number.
     */
    public void setUdpListenerPort(int port) {
        // The port is written as text to match the reader, so setUdpListenerPort(5000) stores
        // "5000" and getUdpListenerPort returns 5000.
        prefs.edit().putString("com.bosch.myspin.DEBUG_PREF_UDP_LISTENER_PORT",
                Integer.toString(port)).apply();
    }

    /**
     * @return the set of preferred keyboards.
     */
    Set<String> getPreferredKeyboards() {
        // SharedPreferences does not allow the returned set to be modified, so callers must copy
        // it before changing it; the default is a new empty set each time.
        return prefs.getStringSet(PREF_PREFERRED_KEYBOARDS, new HashSet<String>());
    }

    /**
     * Set the set of preferred keyboards.
     * @param keyboards the set of preferred keyboards.
     */
    public void setPreferredKeyboards(Set<String> keyboards) {
        // Passing null removes the key, and later reads return an empty set.
        prefs.edit().putStringSet(PREF_PREFERRED_KEYBOARDS, keyboards)
                .apply();
    }

    /**
     * @return the news item states.
     */
    public Set<String> getNewsItemStates() {
        return prefs.getStringSet(PREF_NEWS_ITEM_STATES_SET, new HashSet<String>());
    }

    /**
     * Set the news item states.
     * @param newsItemStatesNumbers the news item states to be set.
     */
    public void setNewsItemStates(Set<String> newsItemStatesNumbers) {
        // Passing null removes the key; the set is not copied here, so callers should not change
        // it after passing it in.
        prefs.edit().putStringSet(PREF_NEWS_ITEM_STATES_SET, newsItemStatesNumbers)
                .apply();
    }

    /**
     * @return the value stored under the given key, or an empty string if none is stored.
     */
    public String getValue(long sqKey) {
        // The key is the decimal text of the number, so 42 reads the entry "42"; this shares one
        // namespace with the named keys of this file.
        return prefs.getString(String.valueOf(sqKey), "");
    }

    /**
     * Store a value under the given key.
     * @param newsItemVersion the value to set.
     */
    public void setValue(long key, String newsItemVersion) {
		// Uses the same decimal key form as getValue, so setValue(42, v) is read back by
		// getValue(42).
		prefs.edit()
		.putString(String.valueOf(key), newsItemVersion)
		.apply();
	}

    /**
     * @return is the car's most recently used region or {@code null} if unknown.
     */
    String getPreferredRegion() {
        return prefs.getString(PREF_PREFERRED_REGION, null);
    }

    /**
     * Set the preferred region.
     * @param region the preferred region.
     */
    public void setPreferredRegion(String region) {
        // Passing null removes the key, so getPreferredRegion returns null again.
        prefs.edit().putString(PREF_PREFERRED_REGION, region)
                .apply();
    }

    /**
     * @return the most recent recorded whitelist used by Launcher.
     */
    String getCurrentWhitelist() {
        return prefs.getString(PREF_CURRENT_WHITELIST, null);
    }

    /**
     * Set the current whitelist.
     * @param whitelist The whitelist to be set.
     */
    void setCurrentWhitelist(String whitelist) {
        prefs.edit().putString(PREF_CURRENT_WHITELIST, whitelist)
                .apply();
    }

    /**
     * @return whether cloud news updates are enabled.
     */
    public boolean isCloudNewsEnabled() {
        return prefs.getBoolean(PREF_CLOUD_NEWS_ENABLED, false);
    }

    /**
     * Set the cloud news update to enabled/disabled.
     * @param enabled whether the update is enabled.
     */
    public void setCloudNewsEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_CLOUD_NEWS_ENABLED, enabled)
                .apply();
    }

    /**
     * @return whether cloud analytics upload are enabled, otherwise false.
     */
    public boolean isCloudAnalyticsEnabled() {
        return prefs.getBoolean(PREF_CLOUD_ANALYTICS_ENABLED, false);
    }

    /**
     * Set the cloud analytics upload to enabled/disabled.
     * @param enabled whether the upload is enabled.
     */
    public void setCloudAnalyticsEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_CLOUD_ANALYTICS_ENABLED, enabled)
                .apply();
    }

    /**
     * @return whether cloud whitelist updates are enabled, otherwise, false.
     */
    public boolean isCloudWhitelistEnabled() {
        return prefs.getBoolean(PREF_CLOUD_WHITELIST_ENABLED, false);
    }

    /**
     * Set the cloud whitelist update to enabled/disabled.
     * @param enabled whether the update is enabled.
     */
    public void setCloudWhitelistEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_CLOUD_WHITELIST_ENABLED, enabled)
                .apply();
    }

    /**
     * @return the package name of the user's choice of favorite navigation app.
     */
    String getFavoriteNavigationPackage() {
        return prefs.getString(PREF_FAVORITE_NAVIGATION_PACKAGE, null);
    }

    /**
     * Save the package name of the favorite navigation app.
     * @param packageName   The favorite navigation app's package name
     */
    public void setFavoriteNavigationPackage(String packageName) {
        // Null removes the entry, so a later read returns null rather than a stale package name.
        if (packageName == null) {
            prefs.edit().remove(PREF_FAVORITE_NAVIGATION_PACKAGE).apply();
        } else {
            prefs.edit().putString(PREF_FAVORITE_NAVIGATION_PACKAGE,
                    packageName).apply();
        }
    }

    /**
     * @return the package name of the user's auto start app.
     */
    String getAutoStartAppPackageName() {
        return prefs.getString(PREF_AUTO_START_APP_PACKAGE_NAME, null);
    }

    /**
     * Save the package name of the auto start app.
     * @param packageName   The auto start app's package name
     */
    public void setAutoStartAppPackageName(String packageName) {
        // Null removes the entry, so a later read returns null rather than a stale package name.
        if (packageName == null) {
            prefs.edit().remove(PREF_AUTO_START_APP_PACKAGE_NAME).apply();
        } else {
            prefs.edit().putString(PREF_AUTO_START_APP_PACKAGE_NAME,
                    packageName).apply();
        }
    }

    /**
     * @return the package name of the user's oem data app.
     */
    String getOemDataAppPackage() {
        return prefs.getString(PREF_OEM_DATA_APP_PACKAGE, null);
    }

    /**
     * Save the package name of the oem data app.
     * @param packageName   The oem data app's package name
     */
    public void setOemDataAppPackage(String packageName) {
        // Null removes the entry, so a later read returns null rather than a stale package name.
        if (packageName == null) {
            prefs.edit().remove(PREF_OEM_DATA_APP_PACKAGE).apply();
        } else {
            prefs.edit().putString(PREF_OEM_DATA_APP_PACKAGE,
                    packageName).apply();
        }
    }

	/**
	 * @return the most recent recorded IVI protocol version used by Launcher.
	 */
	public String getIviProtocolVersion() {
		return prefs.getString(PREF_IVI_PROTOCOL_VERSION, "");
	}

	/**
	 * @return the most recent recorded IVI mainmicro versions used by Launcher.
	 */
	public String getIviMainmicroVersion() {
		return prefs.getString(PREF_IVI_MAINMICRO_VERSION, "");
	}

	/**
	 * @return the most recent recorded IVI sub micro version used by Launcher.
	 */
	public String getIviSubmicroVersion() {
		return prefs.getString(PREF_IVI_SUBMICRO_VERSION, "");
	}

	/**
	 * @return the most recent recorded IVI canbus version used by Launcher.
	 */
	public String getIviCansignalVersion() {
		return prefs.getString(PREF_IVI_CANSIGNAL_VERSION, "");
	}

	/**
	 * @return the most recent recorded IVI infotainment name.
	 */
	public String getIviInfotainmentName() {
		return prefs.getString(PREF_IVI_INFOTAINMENT_NAME, "");
	}

    /**
     * Replaces the stored IVI info with the non-empty values of the given bundle.
     */
    @Override
    public void onIviInfoReceived(Bundle data) {
        // Clearing first means a field missing from the new bundle reads as "" instead of keeping
        // the previous IVI value. The clear commits before this editor applies, so the removal
        // cannot undo the new values.
        clearIviInfo();
        SharedPreferences.Editor editor = prefs.edit();
        String extra;
        for (String key : data.keySet()) {
            // Bundle.getString returns null for an entry that is not a String, so such entries are
            // skipped like missing ones.
            extra = data.getString(key);
            // Empty values are not stored, so the key stays absent and its getter returns "".
            if (extra != null && !extra.isEmpty()) {
                switch (key) {
                    case "com.bosch.myspin.EXTRA_IVI_PROTOCOL_VERSION":
                        editor.putString(PREF_IVI_PROTOCOL_VERSION, extra);
                        break;
                    case "com.bosch.myspin.EXTRA_IVI_MAINMICRO_VERSION":
                        editor.putString(PREF_IVI_MAINMICRO_VERSION, extra);
                        break;
                    case "com.bosch.myspin.EXTRA_IVI_SUBMICRO_VERSION":
                        editor.putString(PREF_IVI_SUBMICRO_VERSION, extra);
                        break;
                    case "com.bosch.myspin.EXTRA_IVI_CANSIGNAL_VERSION":
                        editor.putString(PREF_IVI_CANSIGNAL_VERSION, extra);
                        break;
                    case "com.bosch.myspin.EXTRA_IVI_INFOTAINMENT_NAME":
                        editor.putString(PREF_IVI_INFOTAINMENT_NAME, extra);
                        break;
                    case "com.bosch.myspin.EXTRA_IVI_FIRMWARE_VERSION_E":
                        editor.putString(PREF_IVI_FIRMWARE_VERSION_E, extra);
                        break;
                    case "com.bosch.myspin.EXTRA_IVI_FIRMWARE_VERSION_F":
                        editor.putString(PREF_IVI_FIRMWARE_VERSION_F, extra);
                        break;
                    // Unknown keys are ignored, so extra bundle entries never create new
                    // preferences.
                    default:
                        break;
                }
            }
        }
        // All recognised values are written together in one asynchronous apply, after the clear
        // has already been committed.
        editor.apply();
    }

    /**
     * Removes all seven IVI info keys, after which the IVI getters return "".
     */
    void clearIviInfo() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_IVI_PROTOCOL_VERSION);
        editor.remove(PREF_IVI_MAINMICRO_VERSION);
        editor.remove(PREF_IVI_SUBMICRO_VERSION);
        editor.remove(PREF_IVI_CANSIGNAL_VERSION);
        editor.remove(PREF_IVI_INFOTAINMENT_NAME);
        editor.remove(PREF_IVI_FIRMWARE_VERSION_E);
        editor.remove(PREF_IVI_FIRMWARE_VERSION_F);
        // Unlike the apply calls in this file, commit writes synchronously and blocks the calling
        // thread until the file is written.
        editor.commit();
    }

}
