/*
 * Reuses the permission row for the overlay permission, which is not a runtime permission. State
 * and clicks go through OverlayPermissionHelper instead of the status checker, and only two states
 * are shown: not asked or granted.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Permission view (here it's draw overlay permission)
 */

public class SystemAlertWindowPermissionRequestView extends PermissionRequestView {

    public SystemAlertWindowPermissionRequestView(final Context context) {
        super(context);
    }

    public SystemAlertWindowPermissionRequestView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SystemAlertWindowPermissionRequestView(final Context context,
                                                  final AttributeSet attrs,
                                                  final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void updateState(final Context context) {
        // Runs when setFragment passes the fragment's context; before Android 10 this always shows
        // granted.
        if (OverlayPermissionHelper.needsOverlayPermission(context)) {
            showNotAsked();
        }
        else {
            showGranted();
        }
    }

    @Override
    public void onClick(final View v) {
        // Unlike the base handler, no fragment is needed, because the view's own context is used.
        final Context context = v.getContext();
        if (context != null) {
            if (OverlayPermissionHelper.needsOverlayPermission(context)) {
                OverlayPermissionHelper.showOverlayPermissionDialog(context);
            }
        }
    }

    @Override
    protected String[] getPermissions() {
        // An empty group together with code 0 makes the base result handler ignore every result,
        // since any code & 0 is 0.
        return new String[0];
    }

    @Override
    protected int getRequestCode() {
        return 0;
    }
}
