/*
 * Static Android helpers for display metrics and for turning a packed SDK version number into
 * dotted text.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Small Android helpers.
 */
public final class AndroidUtils {

    private AndroidUtils() {
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Returns the readable name of an SDK version number: 20300 is "2.3.0", 131 is "1.3.1".
     */
    public static String getSdkVersionName(int sdkVersion) {
        // Five-digit numbers use two digits per minor part; smaller ones use one. For example,
        // 10205 gives "1.2.5", and 99 gives "0.9.9".
        if (sdkVersion >= 10000) {
            return (sdkVersion / 10000) + "." + (sdkVersion / 100 % 100) + "." + (sdkVersion % 100);
        }
        return (sdkVersion / 100) + "." + (sdkVersion / 10 % 10) + "." + (sdkVersion % 10);
    }
}
