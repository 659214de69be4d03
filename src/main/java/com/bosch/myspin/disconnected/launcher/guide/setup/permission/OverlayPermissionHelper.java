/*
 * Decides whether the draw-over-other-apps permission still has to be granted, and builds a dialog
 * whose button opens the system overlay settings for this package. No result callback comes back
 * from that screen, so callers learn the outcome only by asking needsOverlayPermission again.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.bosch.myspin.disconnected.ResourceIds.StringRes;
import com.bosch.myspin.keyboardlib.MySpinDialog;

/**
 * Helper to help to request the overlay permission.
 */

public class OverlayPermissionHelper {

    public static boolean needsOverlayPermission(final Context context) {
        // Only from Android 10 (Q) on is the permission treated as needed; on older releases this
        // returns false even when overlays are not allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(context);
    }

    public static MySpinDialog showOverlayPermissionDialog(final Context context) {
        // The message string is a format whose placeholder receives the app name.
        final MySpinDialog overlayDialog = new MySpinDialog(context, false,
                context.getString(StringRes.overlayTitle),
                String.format(context.getString(StringRes.overlayMessage),
                        context.getString(StringRes.appName)));
        overlayDialog.setButton(new View.OnClickListener() {
                                     @Override
                                     public void onClick(final View v) {
                                         // Takes the clicked view's context rather than the
                                         // captured one, and stops if it is null.
                                         final Context context = v.getContext();
                                         // Dismissing comes before the null check, so the dialog
                                         // closes even when settings can't be opened.
                                         overlayDialog.dismiss();
                                         if (context == null) {
                                             return;
                                         }
                                         final Intent intent = new Intent(
                                                 Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                 Uri.parse("package:" + context.getPackageName()));
                                         context.startActivity(intent);
                                     }
                                 }, StringRes.okButton);
        return overlayDialog;
    }
}
