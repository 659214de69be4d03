/*
 * Binds the shared permission row to the calendar read permission; the base view does the display,
 * clicks and result handling.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.content.Context;
import android.util.AttributeSet;

public class CalendarPermissionRequestView extends PermissionRequestView {

    public CalendarPermissionRequestView(final Context context) {
        super(context);
    }

    public CalendarPermissionRequestView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarPermissionRequestView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String[] getPermissions() {
        return PermissionGroups.calendarPermissions;
    }

    @Override
    protected int getRequestCode() {
        // A single bit, so a combined code such as 1|4|16 = 21 still matches this view, because 21
        // & 1 is not 0.
        return 1;
    }
}
