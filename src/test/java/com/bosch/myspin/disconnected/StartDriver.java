/*
 * Opens the app's launcher activity under Robolectric and follows the chain of activities that
 * each screen starts, up to four screens. For each screen it builds the activity by class name,
 * lets the main looper run for three seconds, and prints the class name and every shown text
 * through printTexts. It then takes the next started activity, resolving it through the package
 * manager when it names no component. The last screen's decor view is drawn into a bitmap and
 * saved as a PNG, and CarLinkDriver reuses printTexts.
 */
package com.bosch.myspin.disconnected;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher icon does, under Robolectric (the host's part only): the
 * manifest's MAIN/LAUNCHER activity by intent, then each activity the app starts in turn. Prints
 * the visible texts of every screen and writes a screenshot of the last one to target/start.png.
 * Not part of the test run: mvn -B test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

    /**
     * Caps the chain of started activities, so screens that keep starting one another still end
     * the run after four.
     */
    private static final int MAX_SCREENS = 4;

    @Test
    public void start() throws Exception {
        // A device has an ANDROID_ID and an AndroidKeyStore; Robolectric has neither.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
        // The provider is added only when none named AndroidKeyStore is registered, so a second
        // run in the same JVM does not add it twice.
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(
                    new com.bosch.myspin.launcherlib.internal.cloud.CloudTest.DeviceKeyStore());
        }
        // setPackage limits the query to the app's own activities, so launchers of other installed
        // packages are never picked.
        final Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcherIntent, 0);
        if (launchers.isEmpty()) {
            throw new AssertionError("No MAIN/LAUNCHER activity in the manifest");
        }
        // setClassName makes the same intent explicit, so Class.forName below can load the first
        // launcher activity by its name.
        Intent intent = launcherIntent.setClassName(launchers.get(0).activityInfo.packageName,
                launchers.get(0).activityInfo.name);
        Activity activity = null;
        // The loop ends after MAX_SCREENS or when a screen starts nothing that resolves; activity
        // is never null afterwards, because the first pass always runs.
        for (int screen = 0; screen < MAX_SCREENS && intent != null; screen++) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // The splash hands over after 2 s; every screen gets the same time to settle.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
            printTexts(activity.getWindow().getDecorView());
            // Whatever the screen started is the next screen to build; null ends the chain.
            intent = shadowOf(activity).getNextStartedActivity();
            // An implicit intent is resolved to its first matching activity, and no match ends the
            // chain.
            if (intent != null && intent.getComponent() == null) {
                final List<ResolveInfo> targets = activity.getPackageManager().queryIntentActivities(intent, 0);
                intent = targets.isEmpty() ? null : intent.setClassName(targets.get(0).activityInfo.packageName,
                        targets.get(0).activityInfo.name);
            }
        }
        final View root = activity.getWindow().getDecorView();
        // Before layout the decor view can measure 0 by 0, and createBitmap rejects zero sizes, so
        // each side is at least 1 pixel.
        final Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory and its target folder must already exist,
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /** Prints the shown texts below the view, one a line. */
    public static void printTexts(final View view) {
        // isShown is false when this view or any ancestor is not visible, so a whole hidden
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels print, while empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited depth first in child order, so texts print in the order the view
        // tree holds them.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
