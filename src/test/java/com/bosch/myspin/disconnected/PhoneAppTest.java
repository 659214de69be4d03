/*
 * Drives the phone app under Robolectric the way a user would: from the launcher intent through
 * the setup wizard to the main screen, its drawer pages and the activities they start. Each check
 * asserts which activity, fragment, dialog or text the user's action leads to. Before each test
 * the static "instance" field of each of the five cloud-client classes is saved and nulled, a
 * device id is written to secure settings, and a key store provider is registered if none is named
 * AndroidKeyStore. After each test the ServiceConfig instance, if any, is released and the saved
 * instances are put back. Most tests build the main screen through mainScreenController, which
 * first marks the setup complete with region DE. They then move through pages with openMenu,
 * clickRow and page, which find rows by their shown text. Tests that use the local cloud server or
 * the connectivity service poll with real sleeps between main-looper idles, because those answers
 * come from other threads.
 */
package com.bosch.myspin.disconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.DragEvent;
import android.webkit.WebView;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.launcher.DisconnectedMySpinServiceControlActivity;
import com.bosch.myspin.disconnected.launcher.LauncherFragment;
import com.bosch.myspin.disconnected.launcher.SplashScreenActivity;
import com.bosch.myspin.disconnected.launcher.ModalHtmlInternalLinkActivity;
import com.bosch.myspin.keyboardlib.CloudConfiguration;
import com.bosch.myspin.keyboardlib.DisconnectedFragment;
import com.bosch.myspin.keyboardlib.LiveServiceFactory;
import com.bosch.myspin.keyboardlib.NewsClient;
import com.bosch.myspin.keyboardlib.ServiceConfig;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.internal.LauncherPreferences;
import com.bosch.myspin.launcherlib.internal.RegionImpl;
import com.bosch.myspin.wlan.ConnectivityState;
import com.bosch.myspin.wlan.WlanP2PConnectivityService;
import com.bosch.myspin.disconnected.launcher.settings.ModalRegionChangeActivity;
import com.bosch.myspin.disconnected.launcher.settings.NameOrderFragment;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.disconnected.launcher.guide.setup.InitialSetupActivity;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.LocationPermissionRequestView;
import com.bosch.myspin.launcherlib.internal.cloud.CloudTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Phone app screens through the app's own start: launcher intent, activities the app
 * starts, its menu and pages. The host's part a device has and Robolectric lacks (ANDROID_ID,
 * AndroidKeyStore) is set up as the start driver does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PhoneAppTest {

    /** Singletons of the cloud client that outlive a test: each test starts without them, they are put back after. */
    private static final Class<?>[] SINGLETONS = {CloudConfiguration.class, LiveServiceFactory.class, NewsClient.class,
            ServiceConfig.class, LauncherPreferences.class};
    /**
     * Holds each class's previous instance at the same index as SINGLETONS, so restoreSingletons
     * can put back exactly what was there.
     */
    private final Object[] saved = new Object[SINGLETONS.length];
    private Application app;

    @Before
    public void deviceParts() {
        for (int i = 0; i < SINGLETONS.length; i++) {
            // The old value is read before it is nulled so the restore gets it back; each class
            // must have a static field called "instance" or the setup fails here.
            saved[i] = ReflectionHelpers.getStaticField(SINGLETONS[i], "instance");
            ReflectionHelpers.setStaticField(SINGLETONS[i], "instance", null);
        }
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so code that reads the device id gets the same non-null value in
        // every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
        // The provider list is process-wide and is not reset between tests, so the key store
        // provider is added only the first time.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new CloudTest.DeviceKeyStore());
        }
    }

    @After
    public void restoreSingletons() {
        // The instance created during the test is released while it can still be reached; once the
        // loop below restores the saved value, nothing refers to it any more.
        ServiceConfig cloudClient = ReflectionHelpers.getStaticField(ServiceConfig.class, "instance");
        if (cloudClient != null) {
            cloudClient.release();
        }
        // All five fields are restored, including those that were null before the test.
        for (int i = 0; i < SINGLETONS.length; i++) {
            ReflectionHelpers.setStaticField(SINGLETONS[i], "instance", saved[i]);
        }
    }

    /** Launcher icon -> splash -> setup wizard on first run -> main screen after finish. */
    @Test
    public void firstStartRunsSetupWizardThenMainScreen() {
        // Resolves the entry activity through the manifest, as a home screen would, so the test
        // fails if the LAUNCHER activity changes.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(SplashScreenActivity.class.getName(), found.get(0).activityInfo.name);
        // The splash gets the same launcher intent, with the resolved class set, that the system
        // would send.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                launcher.setClassName(app, found.get(0).activityInfo.name)).setup().get();
        // The splash delay is checked from both sides: it is still up at 1900 ms and finishing at
        // 2100 ms, so the delay lies between 1.9 and 2.1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        // getNextStartedActivity takes the intent off the shadow's queue; with the setup not yet
        // complete it must name the wizard.
        Intent setupIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(InitialSetupActivity.class.getName(), setupIntent.getComponent().getClassName());

        InitialSetupActivity setup = Robolectric.buildActivity(InitialSetupActivity.class, setupIntent).setup().get();
        idle();
        // One next button serves every step, so it is looked up once and clicked again at each
        // step.
        View next = setup.findViewById(ResourceIds.IdRes.navigationNext);
        // This click moves the wizard from its opening page to the region step.
        next.performClick();
        idle();
        // Step one: the region; next stays blocked until one is picked.
        ListView regions = (ListView) setup.findViewById(ResourceIds.IdRes.regionList);
        // Clicking next with no region picked must leave the region list on screen.
        next.performClick();
        idle();
        assertTrue(regions.isShown());
        // The row is found by its text, so the test does not depend on the order of the regions in
        // the list.
        int germany = positionOf(regions, "Germany");
        // The row view is built fresh from the adapter, and the position is passed as both
        // position and id.
        regions.performItemClick(regions.getAdapter().getView(germany, null, regions), germany, germany);
        idle();
        next.performClick();
        idle();
        // Step two: the permissions of the region's apps are requested; location lets the wizard go on.
        find(setup.getWindow().getDecorView(), LocationPermissionRequestView.class).performClick();
        // Clicks the first shown button of the dialog the location row opened.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
        // The permission is granted in the shadow before the result is delivered, so any later
        // check by the wizard sees it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] requested = shadowOf(setup).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        int[] results = new int[requested.length];
        setup.onRequestPermissionsResult(shadowOf(setup).getLastRequestedPermission().requestCode, requested, results);
        idle();
        // Step three: without a keyboard, next offers the keyboard dialog; its first button goes on.
        next.performClick();
        idle();
        next.performClick();
        idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
        idle();
        // The setup flag is checked on both sides of the last next click, so only that click sets
        // it, not the keyboard dialog.
        assertFalse(AppSettings.getInstance(app).isSetupComplete());
        next.performClick();
        idle();
        assertTrue(AppSettings.getInstance(app).isSetupComplete());
        // The last step starts the main activity and finishes the wizard.
        Intent main = shadowOf(setup).getNextStartedActivity();
        assertEquals(DisconnectedMySpinServiceControlActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(setup.isFinishing());
        // The row picked as "Germany" is stored in the launcher with country code DE.
        assertEquals("DE", LauncherManager.getInstance().getLauncher().getCurrentRegion().getCountryCode());

        FragmentActivity mainScreen = Robolectric.buildActivity(DisconnectedMySpinServiceControlActivity.class, main)
                .setup().get();
        idle();
        // The fragment is passed as the assertion message, so a failure shows which fragment the
        // container held.
        Fragment shown = mainScreen.getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.fragmentContainer);
        assertTrue(String.valueOf(shown), shown instanceof LauncherFragment);

        // Later starts skip the wizard.
        Activity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(DisconnectedMySpinServiceControlActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The drawer menu opens each page in the content frame; a web link opens the browser. */
    @Test
    public void menuOpensEachPage() throws Exception {
        FragmentActivity main = mainScreen();
        ListView menu = (ListView) main.findViewById(ResourceIds.IdRes.drawer_list);
        List<String> opened = new ArrayList<>();
        // Clicks every row in order on the same activity. A row that starts an activity is
        // recorded with its action and data; any other row is recorded by the class of the page it
        // shows in the content frame.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The row's first text is taken as its title.
            String title = texts(menu.getAdapter().getView(i, null, menu)).get(0);
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            idle();
            // The started intent is taken off the queue here, so one row's activity is never
            // counted for the next row.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null) {
                opened.add(title + " -> " + started.getAction() + " " + started.getData());
            } else {
                Fragment page = page(main);
                // The page must be both resumed and on screen; the row title is the failure
                // message.
                assertTrue(title, page.isResumed() && page.getView().isShown());
                opened.add(title + " -> " + page.getClass().getSimpleName());
            }
        }
        // The expected list fixes the menu order and its size: seven rows, six of them pages and
        // one a link opened with ACTION_VIEW.
        assertEquals(Arrays.asList("Apps -> AppsFragment", "News -> NewsFragment", "Vehicle finder -> VehicleFinderFragment",
                "Settings -> SettingsFragment", "About -> AboutFragment", "Quick start -> GuideFragment",
                "Support -> android.intent.action.VIEW http://127.0.0.1:8080/support"), opened);
    }

    /** An app dropped on an empty slot of the apps page keeps that slot in the stored order. */
    @Test
    public void appDroppedOnEmptySlotKeepsStoredOrder() throws Exception {
        FragmentActivity main = mainScreen();
        openMenu(main, "Apps");
        // The first slot of the first row holds the app that is moved; the last slot of the second
        // row is the target, and its blank text shows it is empty.
        View first = ((ViewGroup) main.findViewById(ResourceIds.IdRes.vehicle_apps_first_row)).getChildAt(0);
        ViewGroup secondRow = (ViewGroup) main.findViewById(ResourceIds.IdRes.vehicle_apps_second_row);
        View empty = secondRow.getChildAt(secondRow.getChildCount() - 1);
        String name = texts(first).get(0);
        assertEquals("", texts(empty).get(0));
        // The user long-presses the first app; the window starts the drag and drops it on the last slot.
        first.performLongClick();
        main.getWindow().getDecorView().dispatchDragEvent(
                DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        // The drop is sent straight to the empty slot's view, with no coordinates.
        empty.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        idle();

        // A second main activity is built, so the check reads the stored order rather than the old
        // screen: the app is now in the last slot and the first slot is empty.
        FragmentActivity again = mainScreen();
        openMenu(again, "Apps");
        secondRow = (ViewGroup) again.findViewById(ResourceIds.IdRes.vehicle_apps_second_row);
        assertEquals(name, texts(secondRow.getChildAt(secondRow.getChildCount() - 1)).get(0));
        assertEquals("", texts(((ViewGroup) again.findViewById(ResourceIds.IdRes.vehicle_apps_first_row)).getChildAt(0)).get(0));
    }

    /** An app dropped on the icon of an outer column, where the user sees it, swaps places with that app. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void appDroppedOnOuterColumnIconSwapsTheTwoApps() throws Exception {
        // The qualifiers give a 360 by 640 dp screen at xhdpi, which is 720 by 1280 pixels, so the
        // icons have real sizes and positions to aim the drop at.
        FragmentActivity main = mainScreen();
        openMenu(main, "Apps");
        ViewGroup row = (ViewGroup) main.findViewById(ResourceIds.IdRes.vehicle_apps_first_row);
        List<String> before = texts(row);
        View outerIcon = row.getChildAt(0).findViewById(ResourceIds.IdRes.vehicle_app_icon);
        int[] at = new int[2];
        // Fills at with the window coordinates of the outer icon's top-left corner.
        outerIcon.getLocationInWindow(at);
        row.getChildAt(1).performLongClick();
        View window = main.getWindow().getDecorView();
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        // The drop goes to the decor view at the icon's center, for example at (40, 200) for an
        // icon at (20, 180) that is 40 pixels square, so the window must find the target by
        // position.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(at[0] + outerIcon.getWidth() / 2f).setY(at[1] + outerIcon.getHeight() / 2f).build());
        idle();

        List<String> after = texts((ViewGroup) main.findViewById(ResourceIds.IdRes.vehicle_apps_first_row));
        // Only the first two slots are compared: they must have traded apps.
        assertEquals(Arrays.asList(before.get(1), before.get(0)), after.subList(0, 2));
    }

    /** The launcher settings open the contact name order, the setting of the built-in contacts app. */
    @Test
    public void nameOrderOpensFromSettings() throws Exception {
        FragmentActivity main = mainScreen();
        openMenu(main, "Settings");
        // Each click replaces the page in the content frame, so the list is looked up again from
        // the new page before the next click.
        clickRow(find(page(main).getView(), ListView.class), "Launcher settings");
        clickRow(find(page(main).getView(), ListView.class), "Contact name order");
        assertTrue(page(main) instanceof NameOrderFragment && page(main).getView().isShown());
    }

    /** A region picked in the settings is set only after its EULA is confirmed. */
    @Test
    public void regionChangeNeedsEulaConfirm() throws Exception {
        FragmentActivity main = mainScreen();
        openMenu(main, "Settings");
        ListView settings = (ListView) find(page(main).getView(), ListView.class);
        clickRow(settings, "Region");
        // The region list is looked up on the activity, where the Region row has put it.
        ListView regions = (ListView) main.findViewById(ResourceIds.IdRes.regionList);
        // Picking France does not change the region; it starts the EULA modal, checked next.
        clickRow(regions, "France");
        Intent eula = shadowOf(main).getNextStartedActivity();
        assertEquals(ModalRegionChangeActivity.class.getName(), eula.getComponent().getClassName());

        ModalRegionChangeActivity modal = Robolectric.buildActivity(ModalRegionChangeActivity.class, eula).setup().get();
        idle();
        assertTrue(modal.findViewById(ResourceIds.IdRes.eulaContainer).isShown());
        // Cancel must set RESULT_CANCELED and leave the region at DE.
        modal.findViewById(ResourceIds.IdRes.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(modal).getResultCode());
        assertEquals("DE", LauncherManager.getInstance().getLauncher().getCurrentRegion().getCountryCode());

        // A new modal from the same intent is used for the confirm path.
        modal = Robolectric.buildActivity(ModalRegionChangeActivity.class, eula).setup().get();
        idle();
        modal.findViewById(ResourceIds.IdRes.confirmButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(modal).getResultCode());
        assertTrue(modal.isFinishing());
        assertEquals("FR", LauncherManager.getInstance().getLauncher().getCurrentRegion().getCountryCode());
    }

    /**
     * The vehicle finder shows the stored vehicle position's address and time (the save at
     * disconnect is checked by CarLinkTest.mainScreenFollowsEachCar through a real car link).
     */
    @Test
    public void vehicleFinderShowsStoredVehiclePosition() throws Exception {
        // The position is stored before the main screen is built, so the page finds it when it
        // opens.
        AppSettings settings = AppSettings.getInstance(app);
        settings.setVehicleLatitude(48.7982f);
        settings.setVehicleLongitude(9.0686f);
        settings.setVehicleAddress("Stuttgart");
        // The current time is stored; only a non-empty time text is checked, not its format.
        settings.setVehicleTime(System.currentTimeMillis());
        FragmentActivity main = mainScreen();

        openMenu(main, "Vehicle finder");
        TextView address = (TextView) main.findViewById(ResourceIds.IdRes.address_text);
        assertTrue(address.isShown());
        assertEquals("Stuttgart", address.getText().toString());
        assertTrue(((TextView) main.findViewById(ResourceIds.IdRes.time_text)).getText().length() > 0);
    }

    /** The news page lists the cloud's news through the launcher library, newest first; a tap shows its content. */
    @Test
    public void newsPageListsCloudNews() throws Exception {
        // The local cloud server is started and the configuration is built from its settings
        // before any launcher call reads them.
        CloudTest.startServer();
        CloudConfiguration.getInstance(CloudTest.settings());
        // The finally block stops the server even when an assertion fails.
        try {
            // The setup also switched the cloud news on (as InitialSetupActivity.finishSetup does).
            LauncherService launcher = finishedSetup();
            launcher.getMediaStatus();
            FragmentActivity main = mainScreen();
            openMenu(main, "News");
            ListView news = find(page(main).getView(), ListView.class);
            // Polls up to 150 times at 100 ms, about 15 seconds, until the page shows a list with
            // at least two rows. The list may be null at first, so it is looked up again each
            // round after idling delivers the results.
            for (int i = 0; i < 150 && (news == null || news.getAdapter().getCount() < 2); i++) {
                Thread.sleep(100);
                idle();
                news = find(page(main).getView(), ListView.class);
            }
            // The expected order puts the newest item first.
            assertEquals(Arrays.asList("New phone app", "Welcome"), Arrays.asList(
                    texts(news.getAdapter().getView(0, null, news)).get(0), texts(news.getAdapter().getView(1, null, news)).get(0)));
            clickRow(news, "New phone app");
            // The WebView's last URL is a file URI; the file at its path must hold the item's
            // text.
            String content = shadowOf(find(page(main).getView(), WebView.class)).getLastLoadedUrl();
            assertTrue(new String(Files.readAllBytes(new File(Uri.parse(content).getPath()).toPath()), StandardCharsets.UTF_8)
                    .contains("The dial pad is now on the car screen."));
        } finally {
            CloudTest.stopServer();
        }
    }

    /** A whitelist update of the cloud that drops the user's region: the main screen tells the region is not supported. */
    @Test
    public void cloudUpdateWithoutTheRegionShowsRegionNotSupported() throws Exception {
        CloudTest.startServer();
        CloudConfiguration.getInstance(CloudTest.settings());
        try {
            // The whitelist file the server hands out is edited before the app asks for it.
            File whitelist = new File(CloudTest.data, "whitelist/launcher/whitelist");
            JSONObject served = new JSONObject(new String(Files.readAllBytes(whitelist.toPath()), StandardCharsets.UTF_8));
            JSONArray regions = served.getJSONArray("regionLists");
            // The loop runs backwards so that remove(i) never shifts an entry that has not yet
            // been checked.
            for (int i = regions.length() - 1; i >= 0; i--) {
                if ("DE".equals(regions.getJSONObject(i).getString("code"))) {
                    regions.remove(i);
                }
            }
            Files.write(whitelist.toPath(), served.toString().getBytes(StandardCharsets.UTF_8));
            // The setup also switched the cloud whitelist on; the main screen's resume asks for an update.
            finishedSetup().getNavigationStatus();
            mainScreen();
            // Polls up to 15 seconds for the dialog, since the update is answered on another
            // thread.
            for (int i = 0; i < 150 && !isRegionNotSupportedShown(); i++) {
                Thread.sleep(100);
                idle();
            }
            assertTrue(isRegionNotSupportedShown());
        } finally {
            CloudTest.stopServer();
        }
    }

    private static boolean isRegionNotSupportedShown() {
        // Only the latest dialog is checked. It counts when it is showing and any text in its view
        // tree equals the message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains("Region not supported");
    }

    /** The accounts page lists each web app of the whitelist with its login accounts. */
    @Test
    public void webAppLoginPageListsAccounts() throws Exception {
        FragmentActivity main = mainScreen();
        openMenu(main, "Settings");
        clickRow(find(page(main).getView(), ListView.class), "Accounts");
        ListView accounts = (ListView) main.findViewById(ResourceIds.IdRes.login_list);
        // The first two texts in the list are the web app's name and its login state.
        assertEquals(Arrays.asList("Demo", "Logged out"), texts(accounts).subList(0, 2));
    }

    /** In a region without web apps the accounts page stays open, without rows. */
    @Test
    public void webAppLoginPageStaysOpenWithoutWebApps() throws Exception {
        FragmentActivity main = mainScreen();
        // GB is set after the main screen is built and before the Settings page opens, so the
        // accounts page is built for GB.
        LauncherManager.getInstance().getLauncher().setRegion(new RegionImpl("GB"));
        openMenu(main, "Settings");
        clickRow(find(page(main).getView(), ListView.class), "Accounts");
        ListView accounts = (ListView) main.findViewById(ResourceIds.IdRes.login_list);
        assertTrue(accounts != null && accounts.isShown());
        // No rows means no texts: texts only reads the list's current children.
        assertTrue(texts(accounts).isEmpty());
    }

    /** A document of the information page opens in the modal HTML activity. */
    @Test
    public void documentOpens() throws Exception {
        FragmentActivity main = mainScreen();
        openMenu(main, "About");
        clickRow((ListView) find(page(main).getView(), ListView.class), "Information");
        clickRow((ListView) find(page(main).getView(), ListView.class), "Terms of use");
        Intent document = shadowOf(main).getNextStartedActivity();
        assertEquals(ModalHtmlInternalLinkActivity.class.getName(), document.getComponent().getClassName());

        Activity modal = Robolectric.buildActivity(ModalHtmlInternalLinkActivity.class, document).setup().get();
        assertEquals("Terms of use", ((TextView) modal.findViewById(ResourceIds.IdRes.modalTitle)).getText().toString());
        WebView web = (WebView) modal.findViewById(ResourceIds.IdRes.modalWebView);
        // The document is loaded as HTML data with a base URL, not from a URL, so its text is
        // checked in the data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>End user license agreement</h1>"));
    }

    /** When Bluetooth goes off the connection page asks for it, and its action turns it on. */
    @Test
    public void connectionPageFixesDisabledBluetooth() throws Exception {
        // The permissions and overlay access are granted up front, so neither the service nor the
        // screen stops at a request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        ShadowSettings.setCanDrawOverlays(true);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // A bonded device carrying the name from getDeviceName is added to the paired devices.
        BluetoothDevice headUnit = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headUnit).setName(WlanP2PConnectivityService.getDeviceName(app));
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(headUnit));
        // The app in WLAN mode; the connectivity service it starts runs and answers its bind.
        app.getSharedPreferences("com.bosch.myspin.disconnected.AppSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("connectivityEnabled", true).commit();
        finishedSetup();
        Intent start = new Intent(app, WlanP2PConnectivityService.class).setAction(WlanP2PConnectivityService.ACTION_START);
        // The test itself creates the service and runs its start command with ACTION_START.
        ServiceController<WlanP2PConnectivityService> service =
                Robolectric.buildService(WlanP2PConnectivityService.class, start).create().startCommand(0, 1);
        ComponentName name = new ComponentName(app, WlanP2PConnectivityService.class);
        // A bindService call with this intent is answered with the running service's binder, so
        // the screen's bind reaches the same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WlanP2PConnectivityService.class), name,
                service.get().onBind(start));
        // The service is listed as running in ActivityManager, so code that asks the system which
        // services are running finds it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        try {
            ActivityController<DisconnectedMySpinServiceControlActivity> screen = mainScreenController();
            FragmentActivity main = screen.get();
            // Bluetooth is switched off in the shadow, and the state broadcast the system would
            // send is sent by hand.
            shadowOf(bluetooth).setEnabled(false);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            TextView status = (TextView) main.findViewById(ResourceIds.IdRes.statusText);
            // The service's Bluetooth transport reports from its own thread.
            for (int i = 0; i < 50 && !"Action required".equals(status.getText().toString()); i++) {
                Thread.sleep(100);
                idle();
            }
            assertTrue(main.getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.fragmentContainer)
                    instanceof DisconnectedFragment);
            assertEquals("Action required", status.getText().toString());
            TextView action = (TextView) main.findViewById(ResourceIds.IdRes.actionButton);
            // The action button's text must be the description of BT_DISABLED.
            assertEquals(ConnectivityState.BT_DISABLED.getDescription(app.getResources()), action.getText().toString());
            action.performClick();
            // The click must turn the shadow adapter back on before it returns.
            assertTrue(bluetooth.isEnabled());
            // Closing the main screen releases its binding to the connectivity service.
            screen.pause().stop().destroy();
            // The activity itself is the ServiceConnection, so its unbind shows up as main in the
            // unbound connections.
            assertTrue(shadowOf(app).getUnboundServiceConnections().contains(main));
        } finally {
            // The service is destroyed even if an assertion failed.
            service.destroy();
        }
    }

    /** What the setup leaves: setup complete, region DE. */
    private LauncherService finishedSetup() throws Exception {
        // Marks the setup complete and sets region DE through the launcher singleton; tests call
        // it more than once, and each call sets the same state.
        AppSettings.getInstance(app).setSetupCompleted(true);
        LauncherService launcher = LauncherManager.getInstance().getLauncher();
        launcher.setRegion(new RegionImpl("DE"));
        return launcher;
    }

    /** The main screen after a finished setup. */
    private FragmentActivity mainScreen() throws Exception {
        return mainScreenController().get();
    }

    /** The main screen after a finished setup, with its lifecycle in the test's hands. */
    private ActivityController<DisconnectedMySpinServiceControlActivity> mainScreenController() throws Exception {
        finishedSetup();
        // setup() runs the activity through create, start, post-create, resume and visible.
        ActivityController<DisconnectedMySpinServiceControlActivity> screen =
                Robolectric.buildActivity(DisconnectedMySpinServiceControlActivity.class).setup();
        // Idling runs the work the activity posted while it was starting.
        idle();
        return screen;
    }

    private static Fragment page(FragmentActivity main) {
        // Pages sit two levels down: the activity's container holds the launcher fragment, and
        // that fragment's child manager holds the page in content_frame.
        Fragment launcher = main.getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.fragmentContainer);
        return launcher.getChildFragmentManager().findFragmentById(ResourceIds.IdRes.content_frame);
    }

    private static void openMenu(FragmentActivity main, String title) {
        clickRow((ListView) main.findViewById(ResourceIds.IdRes.drawer_list), title);
    }

    private static void clickRow(ListView list, String text) {
        int position = positionOf(list, text);
        // The position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void idle() {
        // Advances the paused main looper's clock by one second and runs every task due in that
        // time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The first shown view of the type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first in pre-order, so a matching shown view wins over its children. A
        // matching view that is not shown is skipped, but its children are still searched; null
        // means no shown match.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int positionOf(ListView list, String text) {
        // Returns the first row whose texts contain the exact string; each row view is built fresh
        // with no view to reuse.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not in list");
    }

    /**
     * Collects the text of every TextView in tree order, including empty texts and those of
     * subclasses such as Button; for a list, only the child views it currently holds are read.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
