/*
 * Holds the permission strings of each feature group, which the request views and the combined
 * requester read, and collects all six groups in one array.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.Manifest;

/**
 * Permissions usual categories.
 */

public class PermissionGroups {
    public static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};

    static final String[] calendarPermissions = {Manifest.permission.READ_CALENDAR};

    static final String[] contactsPermissions = {Manifest.permission.READ_CONTACTS};

    static final String[] musicPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static final String[] cameraPermissions = {Manifest.permission.CAMERA};

    /**
     * The only group with two permissions, so its status is decided by the first one not granted.
     */
    static final String[] phonePermissions = {Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE};

    /**
     * Refers to the same array instances as the fields above, so it shares their contents.
     */
    public static final String[][] allPermissionGroups = new String[][]{
            locationPermissions,
            calendarPermissions,
            contactsPermissions,
            musicPermissions,
            phonePermissions,
            cameraPermissions
    };
}
