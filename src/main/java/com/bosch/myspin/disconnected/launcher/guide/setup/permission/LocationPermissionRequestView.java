/*
 * Binds the shared permission row to the fine location permission with request code 4.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.content.Context;
import android.util.AttributeSet;

public class LocationPermissionRequestView extends PermissionRequestView {

    public LocationPermissionRequestView(final Context context) {
        super(context);
    }

    public LocationPermissionRequestView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationPermissionRequestView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String[] getPermissions() {
        return PermissionGroups.locationPermissions;
    }

    @Override
    protected int getRequestCode() {
        // Bit 4 is set on every combined request, because location is added there whatever
        // features are enabled.
        return 4;
    }
}
