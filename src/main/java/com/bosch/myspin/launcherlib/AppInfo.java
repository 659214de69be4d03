package com.bosch.myspin.launcherlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Information about an app.
 */
public interface AppInfo {

    /** @return The unique identifier of this app */
    String getKey();

    /**
     * @param locale
     *            desired locale
     * @return app name in the given locale
     */
    String getLocalizedName(Locale locale);

    /** @return the app icon */
    String getIconUrl();

    /** @return the app icon as shown by the launcher screens */
    Drawable getIcon();

    /** @return the app type */
    AppType getAppType();

    /**
     * @return the package name of the app
     */
    String getPackageName();

    /**
     * @return the regions in which this app is available
     */
    Set<Category> getRegions();

    /**
     * Get the title of this app.
     *
     * @return The title
     * @see #getDescription()
     * @see #getLocalizedName(Locale)
     */
    String getTitle();

    /**
     * Get the description of this app.
     *
     * @return The description
     * @see #getTitle()
     */
    String getDescription();

    /**
     * Returns the current app state.
     *
     * @return The current app state
     * @see AppType
     */
    AppType getInstallState();

    /**
     * Returns the license info of this app.
     *
     * @return The {@link AppLicense}
     * @see AppLicense
     */
    AppLicense getLicense();

    /**
     * Return all the available sessions for this app as list of {@link AuthSession}
     *
     * @return the app session list
     * @see AuthSession
     */
    List<AuthSession> getSessions();

    /**
     * Check if the app is installed on the device.
     *
     * @return True if it is already installed, false otherwise.
     */
    boolean isInstalled();

    /**
     * Metadata of the app.
     *
     * @return The metadata
     */
    Map<String, String> getMetadata();

    /**
     * Get the app's file size.
     *
     * @return The file size
     */
    long getSize();

    /**
     * Create an intent to start the Android Activity representing this app.
     *
     * @param context Context to be used for creating the intent.
     * @return The new Intent
     */
    Intent createLaunchIntent(Context context, boolean shouldClear);
}
