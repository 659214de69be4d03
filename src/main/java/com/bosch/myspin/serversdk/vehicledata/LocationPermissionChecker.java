/*
 * Decides whether the app may use fine location, and picks the check by platform level. On Android
 * Q and later it first asks whether the app is in the foreground, either as a foreground process
 * or through a foreground service. If so, fine location is enough; otherwise background location
 * is required. From M up to Q it checks the fine location runtime grant, and below M it asks the
 * package manager. Each permission check logs its outcome through MySpinLogger under the
 * VehicleData category.
 */
package com.bosch.myspin.serversdk.vehicledata;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bosch.myspin.keyboardlib.MySpinLogger;

import java.util.List;

/**
 * Checks the location permission depending on the Android version.
 */
public class LocationPermissionChecker {

    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.VehicleData;
    private final Context context;

    public LocationPermissionChecker(final Context context) {
        this.context = context;
    }

    /**
     * Returns true when the permission that fits the current SDK and foreground state is granted,
     * for example SDK 29 or higher goes through the Q path, 23 to 28 through the runtime check,
     * and 22 or lower through the legacy check.
     */
    boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return checkPermissionOnAndroidQ();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return hasRuntimeLocationPermission();
        } else {
            return hasLegacyLocationPermission();
        }
    }

    /**
     * Checks the location permission on Android Q and later.<br>
     * If the app or one of its services is in the foreground, the fine location permission is checked,
     * otherwise the permission {@code android.permission.ACCESS_BACKGROUND_LOCATION}.
     */
    private boolean checkPermissionOnAndroidQ() {
        // The process check runs before the service scan; either match is satisfied by the fine
        // location grant alone.
        if (isAppInForeground()) {
            return hasRuntimeLocationPermission();
        } else if (isForegroundServiceRunning()) {
            return hasRuntimeLocationPermission();
        } else {
            return hasBackgroundLocationPermission();
        }
    }

    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or process list counts as "not foreground", which pushes the Q
        // path towards the stricter background permission check.
        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
            // The process must be foreground and its name must equal the package name exactly, so
            // a process named with a suffix after the package name does not count.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                MySpinLogger.log(logCategory, "LocationPermissionChecker/isAppInForeground: true");
                return true;
            }
        }
        MySpinLogger.log(logCategory, "LocationPermissionChecker/isAppInForeground: false");
        return false;
    }

    /**
     * Checks if one of this app's {@link android.app.Service}s is running in the foreground.
     * @return True, if one of this app's {@link android.app.Service}s is running in the foreground.
     */
    private boolean isForegroundServiceRunning() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        // Integer.MAX_VALUE asks for as many running services as the system will report; the first
        // service of this package with the foreground flag set ends the scan.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (context.getPackageName().equals(service.service.getPackageName()) && service.foreground) {
                MySpinLogger.log(logCategory, "LocationPermissionChecker/isServiceRunningInForeground: Foreground service: " + service.service.flattenToShortString());
                return true;
            }
        }
        return false;
    }

    private boolean hasBackgroundLocationPermission() {
        // Reached only from the Q path, where ACCESS_BACKGROUND_LOCATION exists.
        boolean backgroundLocationPermission = context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        MySpinLogger.log(logCategory, "LocationPermissionChecker/getRuntimeBackgroundLocationPermission: " + backgroundLocationPermission);
        return backgroundLocationPermission;
    }

    private boolean hasRuntimeLocationPermission() {
        // Below M the runtime call is skipped and the permission counts as granted, because
        // Context.checkSelfPermission exists only from M on; current callers reach this only on M
        // or later.
        boolean fineLocationPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) : PackageManager.PERMISSION_GRANTED) == PackageManager.PERMISSION_GRANTED;
        MySpinLogger.log(logCategory, "LocationPermissionChecker/getRuntimeLocationPermission: " + fineLocationPermission);
        return fineLocationPermission;
    }

    /**
     * @return True, if the package manager reports Manifest.permission.ACCESS_FINE_LOCATION as granted to this app.
     */
    private boolean hasLegacyLocationPermission() {
        // Asks the package manager, by package name, whether fine location is granted.
        boolean legacyLocationPermission = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        MySpinLogger.log(logCategory, "LocationPermissionChecker/getLegacyLocationPermission: " + legacyLocationPermission);
        return legacyLocationPermission;
    }
}
