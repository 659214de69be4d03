/*
 * Ties the shared permission row to the camera permission, so the base view shows its state, asks
 * for it on click and applies the matching results.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Permission view (here it's request camera permission)
 */

public class CameraPermissionRequestView extends PermissionRequestView {

    public CameraPermissionRequestView(final Context context) {
        super(context);
    }

    public CameraPermissionRequestView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPermissionRequestView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String[] getPermissions() {
        return PermissionGroups.cameraPermissions;
    }

    @Override
    protected int getRequestCode() {
        // 32 is the 0x20 bit that the combined request adds only when the camera is enabled in the
        // app configuration.
        return 32;
    }
}
