/*
 * Wraps one private SharedPreferences file behind typed getters and setters, one key each. A
 * single instance is kept per application context. Getters return a fixed or configured default
 * while a key has never been written, and setters write through apply. Some answers combine
 * several sources: connectivity falls back to a boolean resource, auto start falls back to
 * ServiceLocator, and vehicle mode also needs AppConfig. Listeners can watch every key through the
 * preference change callbacks.
 */
package com.bosch.myspin.disconnected;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.bosch.myspin.keyboardlib.AppConfig;
import com.bosch.myspin.keyboardlib.ServiceLocator;

/**
 * The user's settings and the saved state of the phone app, kept in the shared preferences.
 */
public final class AppSettings {

    /**
     * Renaming the file or any key below leaves earlier saved values unread, since every lookup
     * goes by these exact strings.
     */
    private static final String PREFERENCES_NAME = "com.bosch.myspin.disconnected.AppSettings";

    private static final String KEY_CONNECTIVITY_ENABLED = "connectivityEnabled";
    private static final String KEY_WLAN_AUTO_CONNECT = "wlanAutoConnect";
    private static final String KEY_AUTO_START_ENABLED = "autoStartEnabled";
    private static final String KEY_DEVICE_NAME = "deviceName";
    private static final String KEY_AUTO_START_DEVICE_NAME = "autoStartDeviceName";
    private static final String KEY_EXTENDED_NOTIFICATION = "extendedNotification";
    private static final String KEY_SETUP_COMPLETE = "setupComplete";
    private static final String KEY_BACK_BUTTON_ENABLED = "backButtonEnabled";
    private static final String KEY_WELCOME_SHOWN = "welcomeShown";
    private static final String KEY_BANNER_SHOWN = "bannerShown";
    private static final String KEY_VERSION_CODE = "versionCode";
    private static final String KEY_LAST_APP_LIST_UPDATE = "lastAppListUpdate";
    private static final String KEY_APP_LIST_UPDATE_DISABLED = "appListUpdateDisabled";
    private static final String KEY_PERMISSION_ASKED = "permissionAsked";
    private static final String KEY_BLUETOOTH_PAIRED = "bluetoothPaired";
    private static final String KEY_KEYBOARDS_CHANGED = "keyboardsChanged";
    private static final String KEY_VEHICLE_LATITUDE = "vehicleLatitude";
    private static final String KEY_VEHICLE_LONGITUDE = "vehicleLongitude";
    private static final String KEY_VEHICLE_ADDRESS = "vehicleAddress";
    private static final String KEY_VEHICLE_TIME = "vehicleTime";
    private static final String KEY_VEHICLE_LOCATION_VALID = "vehicleLocationValid";
    private static final String KEY_VEHICLE_NAME = "vehicleName";
    private static final String KEY_PHOTO_TAKEN = "photoTaken";
    private static final String KEY_VEHICLE_NOTES = "vehicleNotes";

    /**
     * Replaced whenever a different application context is seen; access goes through the
     * synchronized getInstance.
     */
    private static AppSettings instance;

    private final Context appContext;
    private final SharedPreferences preferences;

    private AppSettings(final Context context) {
        // Only the application context is kept, so passing an Activity does not hold that Activity
        // in this static singleton.
        appContext = context.getApplicationContext();
        // MODE_PRIVATE limits the file to this app's own uid.
        preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the settings of the app
     */
    public static synchronized AppSettings getInstance(final Context context) {
        // A new application (e.g. a new emulated process) gets its own settings.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            // The comparison is by identity, so the same application always gets the same instance
            // and the same preferences object.
            instance = new AppSettings(context);
        }
        return instance;
    }

    /**
     * @return true if the app connects to the vehicle over Bluetooth and WLAN; the build
     * configuration gives the default
     */
    public boolean isConnectivityEnabled() {
        // While no value is stored, the result follows the build's boolean resource; once a value
        // is stored, the stored value wins.
        return preferences.getBoolean(KEY_CONNECTIVITY_ENABLED, appContext.getResources().getBoolean(R.bool.configConnectivity));
    }

    /**
     * Same as {@link #isConnectivityEnabled()}.
     */
    public boolean isWlanConnectivityEnabled() {
        return isConnectivityEnabled();
    }

    public boolean isWlanAutoConnect() {
        // Defaults to true when never set.
        return preferences.getBoolean(KEY_WLAN_AUTO_CONNECT, true);
    }

    /**
     * @return true if a head unit's Bluetooth connection starts the connection to it; the
     * product's auto start flag gives the default
     */
    public boolean isAutoStartEnabled() {
        // While unset, the default is asked of ServiceLocator on every call, so the answer can
        // change with that object's state.
        return preferences.getBoolean(KEY_AUTO_START_ENABLED, ServiceLocator.getInstance().isAutoStartEnabled());
    }

    /**
     * The app may start its screens from the background only with the overlay permission from
     * Android 10 on.
     */
    public boolean canHandleLauncherAutoStart() {
        // Example: on API 28 this returns true at once; on API 29 it returns the current
        // canDrawOverlays result, which the user can change in the system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || Settings.canDrawOverlays(appContext);
    }

    /**
     * @return the configured head unit name or null
     */
    public String getDeviceName() {
        return preferences.getString(KEY_DEVICE_NAME, null);
    }

    /**
     * @return the configured name of the head unit that starts the app, or null
     */
    public String getAutoStartDeviceName() {
        return preferences.getString(KEY_AUTO_START_DEVICE_NAME, null);
    }

    public boolean isExtendedNotificationEnabled() {
        return preferences.getBoolean(KEY_EXTENDED_NOTIFICATION, false);
    }

    public boolean isSetupComplete() {
        return preferences.getBoolean(KEY_SETUP_COMPLETE, false);
    }

    /**
     * Same as {@link #isSetupComplete()}: the app is initialized once the setup is done.
     */
    public boolean isInitialized() {
        return isSetupComplete();
    }

    public void setSetupCompleted(final boolean completed) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read right after already sees the new value.
        preferences.edit().putBoolean(KEY_SETUP_COMPLETE, completed).apply();
    }

    /**
     * @return true if the main screen starts in vehicle mode (connection page)
     */
    public boolean isVehicleModeOn() {
        // False whenever connectivity is off, whatever the AppConfig flag says.
        return isConnectivityEnabled() && AppConfig.getInstance().isLaunchInVehicleMode();
    }

    public boolean isBackButtonEnabled() {
        return preferences.getBoolean(KEY_BACK_BUTTON_ENABLED, false);
    }

    public boolean isWelcomeShown() {
        return preferences.getBoolean(KEY_WELCOME_SHOWN, false);
    }

    public void setWelcomeShown(final boolean shown) {
        preferences.edit().putBoolean(KEY_WELCOME_SHOWN, shown).apply();
    }

    public boolean isBannerShown() {
        return preferences.getBoolean(KEY_BANNER_SHOWN, false);
    }

    public void setBannerShown(final boolean shown) {
        preferences.edit().putBoolean(KEY_BANNER_SHOWN, shown).apply();
    }

    /**
     * @return the version code of the app whose new features were last shown, 0 if none
     */
    public int getSavedVersionCode() {
        // Returns 0 until setSavedVersionCode is first called.
        return preferences.getInt(KEY_VERSION_CODE, 0);
    }

    public void setSavedVersionCode(final int versionCode) {
        preferences.edit().putInt(KEY_VERSION_CODE, versionCode).apply();
    }

    public long getLastAppListUpdate() {
        // 0 until the first setLastAppListUpdate call; the unit is whatever the caller stores.
        return preferences.getLong(KEY_LAST_APP_LIST_UPDATE, 0L);
    }

    public void setLastAppListUpdate(final long time) {
        preferences.edit().putLong(KEY_LAST_APP_LIST_UPDATE, time).apply();
    }

    public boolean isAppListUpdateDisabled() {
        return preferences.getBoolean(KEY_APP_LIST_UPDATE_DISABLED, false);
    }

    /**
     * @param requestCode permission request code (a permission bit)
     * @return true if the permission has been asked for before
     */
    public boolean wasPermissionAsked(final int requestCode) {
        // The stored int is a bit set of every code marked so far. Example: after marking 1 and 4
        // it holds 5, so code 4 gives 5 & 4 = 4, which is true, and code 2 gives 0, which is
        // false. Code 0 always gives false.
        return (preferences.getInt(KEY_PERMISSION_ASKED, 0) & requestCode) != 0;
    }

    /**
     * Remembers that the permission of the request code has been asked for.
     */
    public void markPermissionAsked(final int requestCode) {
        // The OR keeps the bits already stored: marking 4 on a stored 1 writes 5, and marking the
        // same code twice changes nothing.
        preferences.edit().putInt(KEY_PERMISSION_ASKED, preferences.getInt(KEY_PERMISSION_ASKED, 0) | requestCode).apply();
    }

    public void setBluetoothPaired(final boolean paired) {
        preferences.edit().putBoolean(KEY_BLUETOOTH_PAIRED, paired).apply();
    }

    public void setKeyboardsChanged(final boolean changed) {
        preferences.edit().putBoolean(KEY_KEYBOARDS_CHANGED, changed).apply();
    }

    public float getVehicleLatitude() {
        // 0f is returned when no latitude was stored, and this getter alone cannot tell that apart
        // from a stored 0.
        return preferences.getFloat(KEY_VEHICLE_LATITUDE, 0f);
    }

    public void setVehicleLatitude(final float latitude) {
        preferences.edit().putFloat(KEY_VEHICLE_LATITUDE, latitude).apply();
    }

    public float getVehicleLongitude() {
        // Same 0f default as the latitude.
        return preferences.getFloat(KEY_VEHICLE_LONGITUDE, 0f);
    }

    public void setVehicleLongitude(final float longitude) {
        preferences.edit().putFloat(KEY_VEHICLE_LONGITUDE, longitude).apply();
    }

    public String getVehicleAddress() {
        // Null until an address is stored; passing null to the setter removes the key.
        return preferences.getString(KEY_VEHICLE_ADDRESS, null);
    }

    public void setVehicleAddress(final String address) {
        preferences.edit().putString(KEY_VEHICLE_ADDRESS, address).apply();
    }

    public long getVehicleTime() {
        // 0 when never stored.
        return preferences.getLong(KEY_VEHICLE_TIME, 0L);
    }

    public void setVehicleTime(final long time) {
        preferences.edit().putLong(KEY_VEHICLE_TIME, time).apply();
    }

    public void setVehicleLocationValid(final boolean valid) {
        // Kept under its own key, apart from the coordinates, so the stored latitude and longitude
        // alone do not say whether they are valid.
        preferences.edit().putBoolean(KEY_VEHICLE_LOCATION_VALID, valid).apply();
    }

    public void setVehicleName(final String name) {
        preferences.edit().putString(KEY_VEHICLE_NAME, name).apply();
    }

    public boolean isPhotoTaken() {
        return preferences.getBoolean(KEY_PHOTO_TAKEN, false);
    }

    public void setPhotoTaken(final boolean taken) {
        preferences.edit().putBoolean(KEY_PHOTO_TAKEN, taken).apply();
    }

    public String getVehicleNotes() {
        // Null until notes are stored.
        return preferences.getString(KEY_VEHICLE_NOTES, null);
    }

    public void setVehicleNotes(final String notes) {
        // As with the other string setters, null notes remove the key.
        preferences.edit().putString(KEY_VEHICLE_NOTES, notes).apply();
    }

    public void registerListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds registered listeners only weakly, so the caller must keep its
        // own reference or the callbacks can stop without notice.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Pass the same listener object that was registered.
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
