/*
 * Ties the shared permission row to the external storage write permission, which the base view
 * checks, requests and updates under request code 8.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Permission view (here it's request storage permission)
 */

public class MusicPermissionRequestView extends PermissionRequestView {

    public MusicPermissionRequestView(final Context context) {
        super(context);
    }

    public MusicPermissionRequestView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicPermissionRequestView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String[] getPermissions() {
        return PermissionGroups.musicPermissions;
    }

    @Override
    protected int getRequestCode() {
        // 8 matches the bit that the combined request adds only when the music feature key is
        // present in the enabled features map.
        return 8;
    }
}
