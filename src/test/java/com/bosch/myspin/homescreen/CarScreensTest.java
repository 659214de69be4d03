package com.bosch.myspin.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bosch.myspin.htmlcontainer.MySpinBridge;
import com.bosch.myspin.keyboardlib.AddressListAdapter;
import com.bosch.myspin.keyboardlib.AppClient;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.DialogFactory;
import com.bosch.myspin.keyboardlib.FocusAwareDialog;
import com.bosch.myspin.keyboardlib.MySpinServiceInterface;
import com.bosch.myspin.keyboardlib.ProfileStore;
import com.bosch.myspin.keyboardlib.ServiceCallback;
import com.bosch.myspin.keyboardlib.ServiceHelper;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherTest;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.MySpinConnectionState;
import com.bosch.myspin.launcherlib.internal.RegionImpl;
import com.bosch.myspin.launcherlib.internal.cloud.CloudTest;
import com.bosch.myspin.myspinui.WebAppActivity;
import com.bosch.myspin.serverimpl.service.MySpinService;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.virtualapps.calendar.CalendarActivity;
import com.bosch.myspin.virtualapps.contacts.ContactsActivity;
import com.bosch.myspin.virtualapps.maps.MapsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The car screens with a head unit connected: the home screen opened by the home intent, launch by
 * tap and by knob, the web app container and the car list dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CarScreensTest {

    private Application app;
    private LauncherService launcher;
    private ServiceController<MySpinService> protocolService;
    private Messenger knob;

    /** The protocol service of a connected head unit as the client SDK sees it. */
    private class CarService extends MySpinServiceInterface.Stub {
        final Bundle clientData = new Bundle();

        @Override
        public void appSelected(AppClient client, int activityId, String packageName, String activityName,
                int sdkVersion, Bundle attributes) {
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public void onFrameAvailable(int sourceId, int userId, int dataLength) {
        }

        @Override
        public Bundle getClientData() {
            return clientData;
        }

        @Override
        public Bundle getServiceData() {
            return new Bundle();
        }

        @Override
        public void callMethod(int method, Bundle args) {
            if (method == 1) {
                knob = args.getParcelable("com.bosch.myspin.KEY_SDK_MESSENGER");
            }
        }

        @Override
        public Bundle callReturnMethod(int method, Bundle args) {
            return new Bundle();
        }
    }

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID and an AndroidKeyStore; Robolectric has neither.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new CloudTest.DeviceKeyStore());
        }
        // A device's windows start in touch mode; the knob's first event leaves it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The user's region from the setup, chosen while no car is connected.
        SdkInfo.getInstance().setEnabled(false);
        SdkInfo.getInstance().setEnabled(true);
        launcher = LauncherManager.getInstance().getLauncher();
        launcher.setRegion(new RegionImpl("DE"));

        // The launcher's binding of the protocol service (as its main activity starts it).
        protocolService = Robolectric.buildService(MySpinService.class).create();
        Intent initBind = new Intent(app, MySpinService.class).setAction("com.bosch.myspin.ACTION_BIND_MYSPIN_INIT_INTERFACE");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(initBind,
                new ComponentName(app, MySpinService.class), protocolService.get().onBind(initBind));
        ServiceHelper.getInstance().attachNotification((ServiceCallback) launcher, null);
        ServiceHelper.getInstance().onStart(app);

        // The client SDK's binding of the connected car.
        CarService car = new CarService();
        car.clientData.putBoolean("com.bosch.myspin.clientdata.KEY_REQUIRES_FOCUS_CONTROL", true);
        Intent bind = new Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app.getPackageName(), "CarService"), car);
        SdkInfo.getInstance().init(app);
        SdkInfo.getInstance().addListener((SdkInfo.Listener) launcher);
        SdkInfo.getInstance().connect();
        idle();
        assertEquals(MySpinConnectionState.CONNECTED, launcher.getBlockScreen());
    }

    @After
    public void disconnect() {
        SdkInfo.getInstance().unregisterListener((SdkInfo.Listener) launcher);
        SdkInfo.getInstance().setEnabled(false);
        SdkInfo.getInstance().setEnabled(true);
        ServiceHelper.getInstance().onDestroy(app);
        ServiceHelper.getInstance().attachNotification(null, null);
        protocolService.destroy();
        ProfileStore.getInstance(app).setHistory(new HashSet<String>());
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ConnectedActivity openHome() throws Exception {
        Intent home = new Intent("com.bosch.myspin.INTENT_LAUNCHER_HOME").setPackage(app.getPackageName());
        ResolveInfo target = app.getPackageManager().resolveActivity(home, 0);
        assertNotNull(target);
        ConnectedActivity activity = Robolectric.buildActivity(
                Class.forName(target.activityInfo.name).asSubclass(ConnectedActivity.class), home).setup().get();
        idle();
        return activity;
    }

    /** The head unit's knob event as the protocol service sends it to the client SDK. */
    private void turnKnob(int action, int keyCode) throws RemoteException {
        Message message = Message.obtain(null, 5);
        message.getData().putParcelable("KEY_FOCUS_CONTROL_EVENT", new MySpinFocusControlEvent(action, keyCode));
        knob.send(message);
        idle();
    }

    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static View cell(View root, String label) {
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString()) && root.isShown()) {
            View view = root;
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = cell(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * C1: the home intent shows the launcher's apps, labelled by their names in the user's language
     * from the whitelist; a tap starts the app through the block handler.
     */
    @Test
    public void homeIntentShowsAppGridAndTapLaunches() throws Exception {
        ConnectedActivity home = openHome();
        List<String> apps = new ArrayList<>();
        for (AppInfo info : launcher.getAppList().getAllApps()) {
            apps.add(info.getDescription());
        }
        assertTrue(apps.toString(), apps.containsAll(Arrays.asList("com.bosch.myspin.music", "com.bosch.myspin.maps",
                "com.bosch.myspin.contacts", "com.bosch.myspin.calendar")));
        assertEquals(Arrays.asList("Music", "Maps", "Contacts", "Calendar", "Phone", "Demo"),
                texts(home.findViewById(AppResources.id.view_pager), new ArrayList<String>()));

        cell(home.getWindow().getDecorView(), "Contacts").performClick();
        idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), started.getComponent().getClassName());
        // Virtual apps have their own sidebar and stay out of the recent apps.
        assertTrue(ProfileStore.getInstance(app).getRecentApps().isEmpty());

        // A car app installed on the phone starts the same way and joins the recent apps.
        LauncherTest.install(app, "com.example.navigation", "com.example.navigation.CarActivity");
        for (AppInfo info : ControllerAccess.getControllerImpl().getAppListManager().getAppList()) {
            if (info.getDescription().equals("com.example.navigation")) {
                launcher.launchApp(info);
            }
        }
        idle();
        started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.example.navigation.CarActivity", started.getComponent().getClassName());
        assertEquals(Arrays.asList("com.example.navigation"), ProfileStore.getInstance(app).getRecentApps());
    }

    /**
     * C2: the knob's first turn leaves touch mode on the first-use hint, whose OK puts it away and
     * leaves the focus on the first app; turns move along the grid and a press launches; backward
     * at the first app turns the home pager to its first page.
     */
    @Test
    public void knobMovesFocusLaunchesAndTurnsPageAtEdge() throws Exception {
        ConnectedActivity home = openHome();
        ViewPager pager = (ViewPager) home.findViewById(AppResources.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // The first-use hint takes the knob first; a press on its OK puts it away for good.
        assertTrue(home.findViewById(AppResources.id.hint).isShown());
        turn(1001);
        turn(66);
        assertTrue(ProfileStore.getInstance(app).isHintAcknowledged());
        assertEquals("com.bosch.myspin.music", focusedApp(home));
        turn(1001);
        assertEquals("com.bosch.myspin.maps", focusedApp(home));
        turn(66);
        assertEquals(MapsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        turn(1000);
        assertEquals("com.bosch.myspin.music", focusedApp(home));
        assertEquals(1, pager.getCurrentItem());
        turn(1000);
        assertEquals(0, pager.getCurrentItem());
    }

    /** A knob step (turn or press) after its release. */
    private void turn(int keyCode) throws RemoteException {
        turnKnob(0, keyCode);
        turnKnob(1, keyCode);
    }

    private static String focusedApp(ConnectedActivity home) {
        View focus = home.getWindow().getCurrentFocus();
        assertNotNull(focus);
        return ((AppInfo) focus.getTag()).getDescription();
    }

    /** C3: an app id without a web app opens the fallback page; the JS bridge's reload reaches the host. */
    @Test
    public void webAppFallbackPageAndBridgeReload() throws Exception {
        Intent intent = new Intent(app, WebAppActivity.class)
                .putExtra("com.bosch.myspin.EXTRA_HTML_CONTAINER_APP_ID", "com.example.none");
        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
        idle();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/fallbackpage.html?"));
        assertTrue(url, url.contains("message="));

        MySpinBridge bridge = (MySpinBridge) shadowOf(webView).getJavascriptInterface("myspin");
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        bridge.reload();
        idle();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    /** C5: the demo web app of the bundled whitelist is on the home grid; a tap opens its URL in the web app container. */
    @Test
    public void webAppOfWhitelistOpensItsUrl() throws Exception {
        ConnectedActivity home = openHome();
        cell(home.getWindow().getDecorView(), "Demo").performClick();
        idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), started.getComponent().getClassName());
        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class, started).setup().get();
        idle();
        assertEquals("http://127.0.0.1:8080/webapp/demo/",
                shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** C4: a car list dialog in a car app; the knob moves to the second row and its press picks that row. */
    @Test
    public void listDialogSelectsByKnob() throws Exception {
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        idle();
        AtomicReference<Address> picked = new AtomicReference<>();
        AddressListAdapter adapter = new AddressListAdapter(picked::set, true);
        ArrayList<Address> addresses = new ArrayList<>();
        for (String street : new String[]{"Main Street 1", "High Street 2"}) {
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, street);
            addresses.add(address);
        }
        adapter.setItems(addresses);
        FocusAwareDialog dialog = DialogFactory.newListDialog(calendar, AppResources.style.dialog).setAdapter(adapter)
                .setTitle("Pick").setButton(0, "Cancel", (d, which) -> d.dismiss(), false).create();
        calendar.showDialog(dialog);
        idle();
        turn(1001);
        turn(1001);
        turn(66);
        assertEquals("High Street 2", picked.get().getAddressLine(0));
    }
}
