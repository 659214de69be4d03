package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds.StringRes;
import com.bosch.myspin.keyboardlib.MySpinDialog;

/**
 * A utility class for permissions.
 */

public class PermissionChecker {
    /**
     * Status of a set of permissions.
     */
    public enum PermissionStatus {
        /** When the user was never asked for its decision yet. */
        NOT_ASKED,
        /** When the user has granted all of the permissions of the set. */
        GRANTED,
        /** When the user has denied the permissions, but can be asked again. */
        DENIED,
        /** when the user has denied the permissions permanently, and can only allow them through system's Settings. */
        DENIED_PERMANENTLY
    }

    /**
     * Returns the permissions group status based on the status of each single permission.
     * The first permission of the set that is not granted decides the status.
     *
     * @param context     the context to check for.
     * @param fragment    the fragment of the requesting view
     * @param requestCode the request code of the requested permissions
     * @param permissions permissions to check
     * @return The permission status.
     */
    public static PermissionStatus getStatus(final Context context, final Fragment fragment, final int requestCode,
                                             final String[] permissions) {
        // An empty array yields GRANTED. Otherwise the first permission that is not granted
        // returns at once, so later permissions are never checked.
        for (final String permission: permissions) {
            final PermissionStatus permissionStatus = getSingleStatus(context, fragment, requestCode, permission);
            if (permissionStatus == PermissionStatus.DENIED_PERMANENTLY) {
                return PermissionStatus.DENIED_PERMANENTLY;
            }
            if (permissionStatus == PermissionStatus.DENIED) {
                return PermissionStatus.DENIED;
            }
            if (permissionStatus == PermissionStatus.NOT_ASKED) {
                return PermissionStatus.NOT_ASKED;
            }
        }
        return PermissionStatus.GRANTED;
    }

    private static PermissionStatus getSingleStatus(final Context context, final Fragment fragment,
                                                    final int requestCode, final String permission) {

        // The asked flag is stored per request code, not per permission, so all permissions of one
        // view share it.
        final boolean alreadyAsked = AppSettings.getInstance(context).wasPermissionAsked(requestCode);
        final boolean granted = ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
        // The rationale flag alone cannot tell "never asked" from "denied permanently", since it
        // is false in both cases. That is why the stored asked flag is needed.
        final boolean shouldShowRationale = fragment.shouldShowRequestPermissionRationale(permission);
        // Granted wins over the asked flag, e.g. when the permission was granted through system
        // Settings.
        if (granted) {
            return PermissionStatus.GRANTED;
        }
        else if (alreadyAsked && shouldShowRationale) {
            return PermissionStatus.DENIED;
        }
        else {
            // Asked, but no rationale offered: the system prompt will not appear again, so only
            // Settings can grant it.
            if (alreadyAsked) {
                return PermissionStatus.DENIED_PERMANENTLY;
            }
            else {
                return PermissionStatus.NOT_ASKED;
            }
        }
    }

    /**
     * Check if all the permissions in the set were granted by the user.
     *
     * @param context     the context to check for.
     * @param permissions permissions to check
     * @return true if every given permission is granted, false otherwise.
     */
    public static boolean areGranted(final Context context, final String[] permissions) {
        // Needs no fragment, unlike getStatus. An empty array returns true.
        for (final String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isGranted(final Context context, final String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Show the rationale dialog, then request the permissions again when it is confirmed.
     *
     * @param context     the context to show the dialog in.
     * @param fragment    the fragment to request the permissions from.
     * @param title       dialog title.
     * @param message     dialog message.
     * @param requestCode the request code of the requested permissions
     * @param permissions the permissions group to request.
     */
    public static void showRationaleDialog(final Context context, final Fragment fragment,
                                           final String title, final String message, final int requestCode,
                                           final String[] permissions) {
        // The permissions are requested only from the confirm button. The results go to the
        // fragment, which passes them on to the views' onPermissionsResult.
        final MySpinDialog dialog = new MySpinDialog(context, false, title, message);
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
                fragment.requestPermissions(permissions, requestCode);
            }
        });
    }

    /**
     * Show the settings dialog to allow the manual permissions group approval.
     *
     * @param context the context to use for showing the dialog, and opening the settings.
     */
    public static void showSettingsDialog(final Context context) {
        final MySpinDialog dialog = new MySpinDialog(context, true, StringRes.settingsTitle,
                StringRes.settingsMessage, StringRes.okButton, StringRes.settingsButton);
        dialog.setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Open the application settings.
                try {
                    final Intent settingsIntent = new Intent();
                    // Targets this package's details page in system Settings.
                    settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    settingsIntent.addCategory("android.intent.category.DEFAULT");
                    settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
                    // NEW_TASK allows starting from a context that is not an Activity. The other
                    // two flags keep Settings out of the back stack and the recents list.
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    context.startActivity(settingsIntent);
                }
                catch (final ActivityNotFoundException exception) {
                    // Some devices lack this screen, so the settings message is shown as a toast
                    // instead.
                    Log.w("MySpin:Permission", "Can't open system's app settings activity");
                    Toast.makeText(context, StringRes.settingsMessage, Toast.LENGTH_SHORT).show();
                }
                // Dismissed in both outcomes.
                dialog.dismiss();
            }
        });
    }
}
