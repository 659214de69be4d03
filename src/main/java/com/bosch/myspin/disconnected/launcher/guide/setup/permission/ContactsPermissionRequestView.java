/*
 * Binds the shared permission row to the contacts read permission with request code 2.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.content.Context;
import android.util.AttributeSet;

public class ContactsPermissionRequestView extends PermissionRequestView {

    public ContactsPermissionRequestView(final Context context) {
        super(context);
    }

    public ContactsPermissionRequestView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsPermissionRequestView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String[] getPermissions() {
        return PermissionGroups.contactsPermissions;
    }

    @Override
    protected int getRequestCode() {
        // Bit 2 also keys the stored asked flag read by the status check, and any result whose
        // code includes this bit is handled by this view.
        return 2;
    }
}
