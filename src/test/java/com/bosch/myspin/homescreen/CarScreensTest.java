/*
 * Exercises the launcher's car screens over a 2.0.x link from CarLinkHost: the home activity that
 * the home intent resolves to, its app grid used by tap and by knob, and WebAppActivity with its
 * JavaScript bridge. connect links before each test and keeps the app and launcher the host
 * created. disconnect unlinks, empties the stored profile history and leaves touch mode. The
 * helpers walk the view tree depth first in child order: texts collects the shown labels, cell
 * finds the clickable ancestor of a label, and findWebView finds the first WebView. idle runs the
 * main looper's queued work several times, so work that earlier work posted also gets done before
 * the asserts.
 */
package com.bosch.myspin.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bosch.myspin.headunit.CarLinkHost;
import com.bosch.myspin.htmlcontainer.MySpinBridge;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.ProfileStore;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.LauncherTest;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.myspinui.WebAppActivity;
import com.bosch.myspin.virtualapps.contacts.ContactsActivity;
import com.bosch.myspin.virtualapps.maps.MapsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The car screens with a head unit connected: the home screen opened by the home intent, launch by
 * tap and by knob, the web app container (the car list dialog: MapsAppTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CarScreensTest {

    private Application app;
    private LauncherService launcher;

    /**
     * A new host for each test, created in connect and unlinked in disconnect.
     */
    private CarLinkHost host;

    /** The app's link to the stand-in head unit (see CarLinkHost), as the main activity starts it. */
    @Before
    public void connect() throws Exception {
        // A device's windows start in touch mode; the knob's first event leaves it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        host = new CarLinkHost();
        // The link is set up before any screen is built, so every test runs with a head unit
        // already connected.
        host.link("2.0.x");
        app = host.app;
        launcher = host.launcher;
    }

    @After
    public void disconnect() throws Exception {
        host.unlink();
        // Resets the profile's stored history to an empty set, so one test's launches do not carry
        // into the next test.
        ProfileStore.getInstance(app).setHistory(new HashSet<String>());
        // Undoes the touch mode that connect turned on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            // A single pass can leave work that the pass itself posted; five passes let chains of
            // posted work finish.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ConnectedActivity openHome() throws Exception {
        // Restricting the intent to the app's own package means the home screen is resolved from
        // this app only.
        Intent home = new Intent("com.bosch.myspin.INTENT_LAUNCHER_HOME").setPackage(app.getPackageName());
        ResolveInfo target = app.getPackageManager().resolveActivity(home, 0);
        assertNotNull(target);
        // The cast to ConnectedActivity fails the test if the home intent resolves to any other
        // kind of activity.
        ConnectedActivity activity = Robolectric.buildActivity(
                Class.forName(target.activityInfo.name).asSubclass(ConnectedActivity.class), home).setup().get();
        idle();
        return activity;
    }

    private static List<String> texts(View view, List<String> found) {
        // Hidden labels, such as those on pages out of view, are skipped. The list keeps tree
        // order, which the grid test compares against a fixed order.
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
        // The label must match exactly and be shown. The climb then stops at the nearest ancestor
        // with a click listener, which is the view a tap on the cell reaches; it relies on such an
        // ancestor existing.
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
     * The home intent shows the launcher's apps, labelled by their names in the user's language
     * from the whitelist; a tap starts the app through the block handler.
     */
    @Test
    public void homeIntentShowsAppGridAndTapLaunches() throws Exception {
        ConnectedActivity home = openHome();
        List<String> apps = new ArrayList<>();
        // Apps are described by their package names, while the grid shows their localized labels.
        for (AppInfo info : launcher.getAppList().getAllApps()) {
            apps.add(info.getDescription());
        }
        assertTrue(apps.toString(), apps.containsAll(Arrays.asList("com.bosch.myspin.music", "com.bosch.myspin.maps",
                "com.bosch.myspin.contacts", "com.bosch.myspin.calendar")));
        // The shown labels must come in exactly this order, so an app that is missing, extra or
        // moved fails the test.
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
        // The newly installed app is looked up in the controller's app list and started through
        // the launcher, the same path a tap takes.
        for (AppInfo info : ControllerAccess.getControllerImpl().getAppListManager().getAppList()) {
            if (info.getDescription().equals("com.example.navigation")) {
                launcher.launchApp(info);
            }
        }
        idle();
        started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.example.navigation.CarActivity", started.getComponent().getClassName());
        // Afterwards the recent apps hold exactly this one package.
        assertEquals(Arrays.asList("com.example.navigation"), ProfileStore.getInstance(app).getRecentApps());
    }

    /**
     * Beside the first-use hint, the knob's first turn leaves touch mode on the first app; turns
     * move along the grid and a press launches; backward at the first app turns the home pager to
     * its first page.
     */
    @Test
    public void knobMovesFocusLaunchesAndTurnsPageAtEdge() throws Exception {
        ConnectedActivity home = openHome();
        ViewPager pager = (ViewPager) home.findViewById(AppResources.id.pager);
        // The home pager opens on page 1, so a page 0 exists to turn back to.
        assertEquals(1, pager.getCurrentItem());
        // The first-use hint shows until it is acknowledged.
        assertTrue(home.findViewById(AppResources.id.hint).isShown());
        // This first turn both leaves touch mode and puts the focus on the first app, music.
        host.knob("cw");
        assertEquals("com.bosch.myspin.music", focusedApp(home));
        host.knob("cw");
        assertEquals("com.bosch.myspin.maps", focusedApp(home));
        // "ok" launches the focused app, Maps, without moving the focus.
        host.knob("ok");
        assertEquals(MapsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        host.knob("ccw");
        assertEquals("com.bosch.myspin.music", focusedApp(home));
        // Moving back from maps to music stays on the same page.
        assertEquals(1, pager.getCurrentItem());
        host.knob("ccw");
        // Turning back while the first app is focused turns the pager to page 0 instead of moving
        // the focus.
        assertEquals(0, pager.getCurrentItem());
    }

    private static String focusedApp(ConnectedActivity home) {
        View focus = home.getWindow().getCurrentFocus();
        assertNotNull(focus);
        // Grid cells carry their AppInfo as the view tag; focus on any other view fails this cast.
        return ((AppInfo) focus.getTag()).getDescription();
    }

    /** An app id without a web app opens the fallback page; the JS bridge's reload reaches the host. */
    @Test
    public void webAppFallbackPageAndBridgeReload() throws Exception {
        Intent intent = new Intent(app, WebAppActivity.class)
                .putExtra("com.bosch.myspin.EXTRA_HTML_CONTAINER_APP_ID", "com.example.none");
        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
        idle();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/fallbackpage.html?"));
        // The fallback page gets its text through a message query parameter.
        assertTrue(url, url.contains("message="));

        // The bridge is looked up under the name "myspin", the name under which the container
        // registered it.
        MySpinBridge bridge = (MySpinBridge) shadowOf(webView).getJavascriptInterface("myspin");
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        bridge.reload();
        idle();
        // The reload clears the WebView cache and then loads the same URL again.
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    /** The demo web app of the bundled whitelist is on the home grid; a tap opens its URL in the web app container. */
    @Test
    public void webAppOfWhitelistOpensItsUrl() throws Exception {
        ConnectedActivity home = openHome();
        cell(home.getWindow().getDecorView(), "Demo").performClick();
        idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the intent the tap started, so the app id chosen by the home
        // screen is the one that reaches the container.
        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class, started).setup().get();
        idle();
        assertEquals("http://127.0.0.1:8080/webapp/demo/",
                shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl());
    }

    /** A web app reloaded through its bridge comes back from the cache with its bridge on: the knob reaches its page. */
    @Test
    public void webAppGetsTheKnobAfterReload() throws Exception {
        Intent intent = new Intent(app, WebAppActivity.class)
                .putExtra("com.bosch.myspin.EXTRA_HTML_CONTAINER_APP_ID", "com.bosch.myspin.webapp.demo");
        ActivityController<WebAppActivity> controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        idle();
        WebView webView = findWebView(controller.get().getWindow().getDecorView());
        ((MySpinBridge) shadowOf(webView).getJavascriptInterface("myspin")).reload();
        idle();
        host.knob("cw");
        // Read before teardown, because the shadow's record is only checked after the activity has
        // been destroyed.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Tearing down before the assert means the activity is destroyed even when the assert
        // fails.
        controller.pause().stop().destroy();
        // String.valueOf gives the failure message "null" when no JavaScript was run at all.
        assertTrue(String.valueOf(js), js != null && js.contains("onMySpinFocusEvent"));
    }

    private static WebView findWebView(View view) {
        // Depth-first search that returns the first WebView in child order, or null when there is
        // none.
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
}
