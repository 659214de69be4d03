/*
 * Picks the drawable shown for an app entry. getAppIcon uses a bundled virtual-app icon only for
 * VIRTUAL entries with a non-null title whose package name is one of five fixed names, looked up
 * through getIconForPackage. Every other entry falls back to its own icon. getDefaultIcon
 * separately maps four of those names to default icons. No state is kept, and each drawable is
 * loaded through ContextCompat from resource ids in AppResources.DrawableIds.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AppType;

public class AppIconProvider {

    public static Drawable getAppIcon(AppInfo appInfo, Context context) {
        // Expects getAppType() and getIcon() to be non-null. Only virtual apps linked to an own
        // activity (getTitle()) consult the package table.
        if (appInfo.getAppType().equals(AppType.VIRTUAL) && appInfo.getTitle() != null) {
            // logic only for virtual apps with external app association
            Drawable iconForPackage = getIconForPackage(appInfo.getPackageName(), context);
            // A null result means the package is not in the table, so the entry's own icon is used
            // instead.
            if (iconForPackage != null) {
                return iconForPackage;
            }
            // else handle as default app
            return appInfo.getIcon();
        } else
            return appInfo.getIcon(); // other app types or virtual apps without external app association
    }

    /**
     * A null package name skips the switch and yields null, which getAppIcon treats as "no bundled
     * icon".
     */
    private static Drawable getIconForPackage(String packageName, Context context) {
        if (packageName != null) {
            switch (packageName) {
                case "com.bosch.myspin.calendar":
                    return ContextCompat.getDrawable(context, AppResources.DrawableIds.virtualCalendarIcon);
                case "com.bosch.myspin.contacts":
                    return ContextCompat.getDrawable(context, AppResources.DrawableIds.virtualContactsIcon);
                case "com.bosch.myspin.maps":
                    return ContextCompat.getDrawable(context, AppResources.DrawableIds.virtualMapsIcon);
                case "com.bosch.myspin.music":
                    return ContextCompat.getDrawable(context, AppResources.DrawableIds.virtualMusicIcon);
                case "com.bosch.myspin.dialer":
                    return ContextCompat.getDrawable(context, AppResources.DrawableIds.virtualDialerIcon);
                default:
                    break;
            }
        }
        return null;
    }

    public static Drawable getDefaultIcon(AppInfo info, Context context) {
        // Switching on a null String throws NullPointerException, so callers must pass an entry
        // with a package name. The dialer package has no default icon here and gets null.
        switch (info.getPackageName()) {
            case "com.bosch.myspin.calendar":
                return ContextCompat.getDrawable(context, AppResources.DrawableIds.defaultCalendarIcon);
            case "com.bosch.myspin.contacts":
                return ContextCompat.getDrawable(context, AppResources.DrawableIds.defaultContactsIcon);
            case "com.bosch.myspin.maps":
                return ContextCompat.getDrawable(context, AppResources.DrawableIds.defaultMapsIcon);
            case "com.bosch.myspin.music":
                return ContextCompat.getDrawable(context, AppResources.DrawableIds.defaultMusicIcon);
            default:
                return null;
        }
    }
}
