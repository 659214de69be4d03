/*
 * Static start-up helpers. They initialize the SDK with the application. They route every screen
 * start through the setup wizard until setup is complete. They also read app-wide state: night
 * mode, cloud availability and locale-aware time formatting. launch takes the setup flag from
 * AppSettings and passes the original intent to the wizard as an extra.
 */
package com.bosch.myspin.disconnected.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.format.DateUtils;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.MySpinApplication;
import com.bosch.myspin.disconnected.launcher.guide.setup.InitialSetupActivity;
import com.bosch.myspin.keyboardlib.CloudConfiguration;
import com.bosch.myspin.serversdk.SdkInfo;

/**
 * Start-up helpers of the phone app: initialization of the main screen, the way into the app
 * (setup wizard first), and app-wide state used by several pages.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Initializes the app-wide parts the main screen relies on.
     *
     * @param activity the main activity
     */
    public static void initialize(final Activity activity) {
        // The application is passed rather than the activity, and it lives as long as the process.
        SdkInfo.getInstance().init(activity.getApplication());
    }

    /**
     * Starts the given intent, or the setup wizard while the setup is not complete; the wizard
     * starts the intent when it is finished.
     *
     * @param context any context; outside an activity the intent starts a new task
     * @param intent  the screen to start
     */
    public static void launch(final Context context, final Intent intent) {
        Intent start = intent;
        // Until setup is complete, the requested intent is wrapped. The wizard starts instead and
        // carries the original intent under the extra key, so it can start it once setup finishes.
        if (!AppSettings.getInstance(context).isSetupComplete()) {
            start = new Intent(context, InitialSetupActivity.class);
            start.putExtra("com.bosch.myspin.INTENT_EXTRA_INTENT_TO_START_AFTER_SETUP", intent);
        }
        // Starting an activity from a context that is not an activity, such as a service or the
        // application, needs FLAG_ACTIVITY_NEW_TASK. The flag goes on whichever intent is actually
        // started, the wizard's or the original.
        if (!(context instanceof Activity)) {
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(start);
    }

    /**
     * @return true if the dark (night) theme is active
     */
    public static boolean isThemeEnabled() {
        // uiMode is masked down to its night bits, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // both give false.
        final int nightMode = MySpinApplication.getAppContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * @return true if the cloud, and with it the news, is available
     */
    public static boolean isNewsAvailable() {
        return CloudConfiguration.getInstance(MySpinApplication.getAppContext()).isCloudEnabled();
    }

    /**
     * @param time     time in milliseconds since the epoch
     * @param showDate true to show the date as well
     * @return the time formatted for the user's locale
     */
    public static String formatTime(final Context context, final long time, final boolean showDate) {
        // With showDate false, only the time is shown, such as 14:05 or 2:05 PM depending on the
        // locale. With showDate true, the locale's date format is added.
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (showDate) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }
        return DateUtils.formatDateTime(context, time, flags);
    }
}
