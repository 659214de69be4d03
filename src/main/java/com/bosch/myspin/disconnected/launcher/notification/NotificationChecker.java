/*
 * Once per process, shows a dialog when the app's notifications are switched off, and the dialog's
 * button opens the system settings where they can be turned on. check may be called on every
 * activity start; the static flag stops it after the first offer, whether or not the user acts on
 * it.
 */
package com.bosch.myspin.disconnected.launcher.notification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.keyboardlib.MySpinDialog;

/**
 * Checks that the app may show notifications (connection and parked vehicle) and otherwise offers
 * the notification settings, once per app start.
 */
public class NotificationChecker {

    /**
     * Static, so it holds across new checker instances and resets only with the process.
     */
    private static boolean offered;

    private final Activity activity;

    public NotificationChecker(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Offers the notification settings if the notifications of the app are switched off.
     */
    public void check() {
        if (activity == null || offered || NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            return;
        }
        offered = true;
        final MySpinDialog dialog = new MySpinDialog(activity, true,
                activity.getString(R.string.notificationsTitle),
                activity.getString(R.string.notificationsMessage, activity.getString(ResourceIds.StringRes.appName)));
        dialog.setButton(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog is closed before the settings screen starts.
                dialog.dismiss();
                final Intent intent;
                // Android 8.0 and later open the app's notification settings directly. Earlier
                // versions open the app details page, addressed by a package: URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                } else {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                }
                activity.startActivity(intent);
            }
        }, ResourceIds.StringRes.settingsButton);
    }
}
