/*
 * Runs the launcher library against the real protocol service under Robolectric. Setup gives the
 * device an identity and the overlay permission, routes the service's bind intent to a created
 * service instance, attaches and starts the launcher on an activity, and adds a block handler that
 * records every block reason. Tests then read the sorted app list, install a car app through the
 * package manager shadow and a package broadcast, launch apps and switch regions. The main looper
 * is paused, so every step that posts work is followed by idle().
 */
package com.bosch.myspin.launcherlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.launcherlib.internal.RegionImpl;
import com.bosch.myspin.serverimpl.service.MySpinService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The launcher library as the phone app runs it: registered by MySpinApplication, attached and
 * started by the main activity against the real protocol service, which gets the app list of the
 * bundled whitelist; apps launch through the block handler; a region change reloads the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class LauncherTest {

    private static final String NAVIGATION = "com.example.navigation";
    private static final String WEB_APP = "com.bosch.myspin.webapp.demo";

    private Application app;
    private LauncherService launcher;
    private ServiceController<MySpinService> service;
    private ActivityController<Activity> activity;
    /**
     * Block reasons in the order onBlocked reported them; tests index into this list, so its first
     * entry always comes from the first blocked launch.
     */
    private final List<Object> blocked = new ArrayList<>();

    @Before
    public void attachAndStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device's ANDROID_ID (whitelist storage key), the overlay permission and the own uid.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
        ShadowSettings.setCanDrawOverlays(true);
        // Gives the test's own uid a package name in the package manager shadow, so a lookup of
        // packages by that uid returns the app.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());

        launcher = LauncherManager.getInstance().getLauncher();
        launcher.setRegion(new RegionImpl("DE"));
        service = Robolectric.buildService(MySpinService.class).create();
        // A bind with this action is answered with the created service's binder, so the launcher
        // talks to the same service instance that teardown destroys.
        Intent bind = new Intent(app, MySpinService.class).setAction("com.bosch.myspin.ACTION_BIND_MYSPIN_INIT_INTERFACE");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MySpinService.class), service.get().onBind(bind));

        activity = Robolectric.buildActivity(Activity.class).create();
        launcher.attachWithListener(activity.get(), null);
        launcher.onStart(activity.get());
        // The handler starts the intent itself and answers true; every reason passed to onBlocked
        // lands in blocked, which the launch test asserts on.
        launcher.addBlockHandler(new LauncherService.BlockHandler() {
            @Override
            public boolean shouldBlock(Intent intent) {
                app.startActivity(intent);
                return true;
            }

            @Override
            public void onBlocked(LauncherService.ConnectionBlockReason reason) {
                blocked.add(reason);
            }
        });
        // Lets the bind and the first app list load finish before any test reads the list.
        idle();
    }

    @After
    public void stopAndUnregister() throws Exception {
        // Teardown runs setup in reverse: the handler is removed, the activity is destroyed and
        // then reattached without a listener, and the service is destroyed before pending messages
        // run.
        launcher.addBlockHandler(null);
        launcher.onDestroy(activity.get());
        launcher.attach(activity.get());
        service.destroy();
        idle();
        // MySpinApplication.onTerminate, run by Robolectric after the test, unregisters the launcher.
    }

    /**
     * The app list holds the apps of the bundled whitelist; an installed car app joins the list
     * (CarLinkTest checks the service a car session configures with them).
     */
    @Test
    public void appListHoldsTheBundledWhitelistAndAnInstalledApp() throws Exception {
        // keys() sorts, so the expected lists are alphabetical; com.example sorts after com.bosch,
        // so NAVIGATION appears last once it is installed.
        assertEquals(Arrays.asList("com.bosch.myspin.calendar", "com.bosch.myspin.contacts", "com.bosch.myspin.dialer",
                "com.bosch.myspin.maps", "com.bosch.myspin.music", WEB_APP), keys());
        install(app, NAVIGATION, "com.example.navigation.CarActivity");
        assertEquals(Arrays.asList("com.bosch.myspin.calendar", "com.bosch.myspin.contacts", "com.bosch.myspin.dialer",
                "com.bosch.myspin.maps", "com.bosch.myspin.music", WEB_APP, NAVIGATION), keys());
    }

    /** A native app is blocked until it is installed, every app until a car is connected (CarScreensTest launches). */
    @Test
    public void launchIsBlockedUntilInstalledAndConnected() throws Exception {
        // get() throws unless the controller's app list already holds the navigation entry while
        // it is not installed, and this is what lets the first launch report APP_NOT_INSTALLED.
        AppInfo navigation = ControllerAccess.getControllerImpl().getAppListManager().getAppList().stream()
                .filter(a -> NAVIGATION.equals(a.getKey())).findFirst().get();
        launcher.launchApp(navigation);
        assertEquals(Arrays.asList(LauncherService.ConnectionBlockReason.APP_NOT_INSTALLED), blocked);
        install(app, NAVIGATION, "com.example.navigation.CarActivity");

        // The second launch adds the second recorded reason, at index 1: NOT_CONNECTED, because no
        // car session is open in this test.
        launcher.launchApp(find("com.bosch.myspin.music"));
        assertEquals(LauncherService.ConnectionBlockReason.NOT_CONNECTED, blocked.get(1));
    }

    /** A region change reloads the app list from the whitelist's region list. */
    @Test
    public void regionChangeReloadsAppList() throws Exception {
        launcher.setRegion(new RegionImpl("CN"));
        idle();
        // CN keeps three of the bundled apps and GB keeps five, without the web app; the switch
        // back shows that the list is rebuilt for each region rather than kept.
        assertEquals(Arrays.asList("com.bosch.myspin.contacts", "com.bosch.myspin.dialer", "com.bosch.myspin.music"), keys());
        launcher.setRegion(new RegionImpl("GB"));
        idle();
        assertEquals(Arrays.asList("com.bosch.myspin.calendar", "com.bosch.myspin.contacts", "com.bosch.myspin.dialer",
                "com.bosch.myspin.maps", "com.bosch.myspin.music"), keys());
    }

    private List<String> keys() throws Exception {
        // Keys are sorted alphabetically, so assertions do not depend on the order of the list.
        return launcher.getAppList().getAllApps().stream().map(AppInfo::getKey).sorted().collect(Collectors.toList());
    }

    private AppInfo find(String key) throws Exception {
        // Returns null when no app has the key.
        return launcher.getAppList().getAllApps().stream().filter(a -> key.equals(a.getKey())).findFirst().orElse(null);
    }

    /** Installs a car app and tells the launcher as Android does (ACTION_PACKAGE_ADDED). */
    public static void install(Application app, String packageName, String activityName) throws Exception {
        // The package and its application info make the package manager report the app as
        // installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.name = activityName;
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.exported = true;
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        // The resolve info is registered for the MAIN action both with the package set and without
        // it, so a query scoped to the package and a query over all packages both find the car
        // activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.bosch.myspin.action.MAIN").setPackage(packageName), resolve);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.bosch.myspin.action.MAIN"), resolve);
        // The package: URI carries the name as in Android's own broadcast; idle() then lets the
        // receivers update the list before install returns.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        idle();
    }

    private static void idle() throws InterruptedException {
        // Five rounds of idling with short sleeps give work on other threads time to post back to
        // the main looper, which a single idle would miss.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
