package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.support.v4.app.Fragment;

import com.bosch.myspin.keyboardlib.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for requesting permissions, from utility methods.
 */
public class PermissionRequester {

    /**
     * Request the permissions needed by the enabled features, together with the always needed ones.
     *
     * @param fragment the fragment to request the permissions from.
     * @param enabledFeatures the enabled features.
     */
    public static void requestMissingPermissions(final Fragment fragment,
                                                 final Map<String, ?> enabledFeatures) {
        final List<String> requestedPermissions = new ArrayList<>();
        // Bits are ORed per included group and must match each view's getRequestCode. For example,
        // calendar plus music gives 1|4|8|0x10 = 0x1D.
        int requestCode = 0;
        if (enabledFeatures.containsKey("com.bosch.myspin.calendar")) {
            requestedPermissions.addAll(Arrays.asList(PermissionGroups.calendarPermissions));
            requestCode |= 1;
        }
        if (enabledFeatures.containsKey("com.bosch.myspin.contacts")) {
            requestedPermissions.addAll(Arrays.asList(PermissionGroups.contactsPermissions));
            requestCode |= 2;
        }
        // Location is requested regardless of the enabled features.
        requestedPermissions.addAll(Arrays.asList(PermissionGroups.locationPermissions));
        requestCode |= 4;
        if (enabledFeatures.containsKey("com.bosch.myspin.music")) {
            requestedPermissions.addAll(Arrays.asList(PermissionGroups.musicPermissions));
            requestCode |= 8;
        }
        if (AppConfig.getInstance().isCameraEnabled()) {
            requestedPermissions.addAll(Arrays.asList(PermissionGroups.cameraPermissions));
            requestCode |= 0x20;
        }
        // Phone is requested regardless of features, like location.
        requestedPermissions.addAll(Arrays.asList(PermissionGroups.phonePermissions));
        requestCode |= 0x10;
        if (!requestedPermissions.isEmpty()) {
            // One combined request. Each PermissionRequestView picks its own bit out of the
            // returned code.
            fragment.requestPermissions(requestedPermissions.toArray(new String[0]), requestCode);
        }
    }
}
