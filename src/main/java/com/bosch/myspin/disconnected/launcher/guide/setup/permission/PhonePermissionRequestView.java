/*
 * Binds the shared permission row to the phone state and call permissions with request code 16.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Permission view (here it's request phone permission)
 */

public class PhonePermissionRequestView extends PermissionRequestView {

    public PhonePermissionRequestView(final Context context) {
        super(context);
    }

    public PhonePermissionRequestView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PhonePermissionRequestView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String[] getPermissions() {
        return PermissionGroups.phonePermissions;
    }

    @Override
    protected int getRequestCode() {
        // 16 is the 0x10 bit that the combined request always sets, together with both phone
        // permissions.
        return 16;
    }
}
