/*
 * Runs MapsActivity under Robolectric with two shadows: one records every URL and script command
 * loaded into a WebView, and the other answers the blocking geocoder lookup with addresses the
 * test chooses. start() builds the activity, plays the page load by hand and fetches the page's
 * JavaScript bridge. Tests then feed GPS fixes, geocoder results and bridge events, and assert on
 * the recorded mySpinAddRoute and other commands, on labels and on stored settings. AsyncTask work
 * goes to a paused executor, so an address lookup finishes only when geocode() runs it, which lets
 * a test place it before or after a lifecycle step.
 */
package com.bosch.myspin.virtualapps.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.headunit.CarLinkHost;
import com.bosch.myspin.keyboardlib.MapSymbolRegistry;
import com.bosch.myspin.keyboardlib.MapWrapper;
import com.bosch.myspin.keyboardlib.MapsSettingsFragment;
import com.bosch.myspin.keyboardlib.ProfileStore;
import com.bosch.myspin.keyboardlib.SelectionListener;
import com.bosch.myspin.virtualapps.common.search.SearchEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The maps app started by an INITIATE_NAVIGATION intent. The map page and its scripts can't run
 * here, so the page's part is played through the calls it would make: the page load, the
 * MySpinJavaScriptHandler bridge; the commands sent to the page are recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35,
        shadows = {MapsAppTest.RecordingWebView.class, MapsAppTest.ResultGeocoder.class})
public class MapsAppTest {

    /** Records the script commands sent to the map page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it collects commands from every WebView; setUp clears it. It is synchronized
         * because loadUrl may be called from any thread.
         */
        static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before delegating, so the base shadow still keeps its own record of the
            // last URL.
            COMMANDS.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * The platform geocoder with the results of a test. Robolectric's ShadowGeocoder answers only
     * the listener lookups, not the blocking one that GeocoderAsyncTask makes.
     */
    @Implements(Geocoder.class)
    public static class ResultGeocoder {
        /**
         * Static because each Geocoder gets its own shadow instance; geocode() replaces the list
         * before it lets the queued lookup run.
         */
        static List<Address> results = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so the app can run its lookup.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // Returns at most maxResults entries in a new list; with two results and maxResults 1,
            // only the first is returned.
            return new ArrayList<>(results.subList(0, Math.min(maxResults, results.size())));
        }
    }

    // Holds every queued AsyncTask until runAll is called, so lookups wait for the test.
    private final PausedExecutorService background = new PausedExecutorService();
    private MapsActivity activity;
    private ActivityController<MapsActivity> controller;
    private MapSymbolRegistry mapView;
    private MapWrapper.JavaScriptHandler page;
    private CarLinkHost host;

    @Before
    public void setUp() {
        RecordingWebView.COMMANDS.clear();
        // From here on, each AsyncTask the activity starts is queued on background.
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.unlink();
            // Undoes the touch mode that the knob test turns on, so later tests start from the
            // default.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        }
    }

    private static Intent navigation() {
        return new Intent("com.bosch.myspin.action.INITIATE_NAVIGATION");
    }

    /** Starts the app and lets the map page finish loading. */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        activity = controller.get();
        // The map view is the first child of map_container; the test needs its WebView shadow to
        // reach the page's load, client and bridge.
        mapView = (MapSymbolRegistry) ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
        ShadowWebView web = shadowOf(mapView);
        // The page is loaded from HTML passed with a base URL, and that HTML must reference the
        // directions script.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("myspindirections.js"));
        // Calling onPageFinished by hand plays the end of the page load; the activity answers with
        // mySpinMapInit, which is checked below.
        web.getWebViewClient().onPageFinished(mapView, web.getLastLoadDataWithBaseURL().baseUrl);
        // The object the activity registers under this name is what the page would call; tests
        // call its methods directly.
        page = (MapWrapper.JavaScriptHandler) web.getJavascriptInterface("MySpinJavaScriptHandler");
        assertNotNull(page);
        assertTrue(RecordingWebView.COMMANDS.contains("javascript:mySpinMapInit()"));
        idle();
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // The fix carries the current wall-clock and elapsed-realtime times and 10 m accuracy;
        // simulateLocation hands it to the registered listeners, and the idle runs what they post.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean routed() {
        for (String command : RecordingWebView.COMMANDS) {
            // True as soon as any route command has been sent, whatever its coordinates.
            if (command.startsWith("javascript:mySpinAddRoute(")) {
                return true;
            }
        }
        return false;
    }

    private static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** Lets the running address lookup find the given addresses. */
    private void geocode(Address... results) {
        // The results must be set before runAll, since the queued lookup reads them while it runs
        // on this thread; the idle then delivers its result on the main looper.
        ResultGeocoder.results = Arrays.asList(results);
        background.runAll();
        idle();
    }

    private static RecyclerView findList(View view) {
        // Depth-first; returns the first RecyclerView found.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void destinationLocationIsRoutedOnceTheLocationIsKnown() {
        Location destination = new Location("intent");
        destination.setLatitude(52.52);
        destination.setLongitude(13.405);
        start(navigation()
                .putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_LOCATION", destination)
                .putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION", "Berlin"));
        // A destination alone sends no route; the route is sent only after the first location fix.
        assertFalse(routed());

        fix(48.137, 11.575);

        // The route command gives start latitude and longitude, then destination latitude and
        // longitude, then an empty list.
        assertTrue(RecordingWebView.COMMANDS.contains("javascript:mySpinAddRoute(48.137, 11.575, 52.52, 13.405, [])"));
        assertEquals("Berlin", ((TextView) activity.findViewById(R.id.destination_label)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.locate_button).getVisibility());
    }

    @Test
    public void destinationTextIsGeocoded() {
        start(navigation()
                .putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_STREET", "Unter den Linden")
                .putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_HOUSENO", "1")
                .putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CITY", "Berlin"));
        fix(48.137, 11.575);

        // The single result becomes the destination and its address line becomes the label.
        geocode(address("Unter den Linden 1, Berlin", 52.517, 13.397));

        assertTrue(RecordingWebView.COMMANDS.contains("javascript:mySpinAddRoute(48.137, 11.575, 52.517, 13.397, [])"));
        assertEquals("Unter den Linden 1, Berlin",
                ((TextView) activity.findViewById(R.id.destination_label)).getText().toString());
    }

    /** The app is closed while the destination text is still being looked up; the late result is dropped. */
    @Test
    public void geocodingResultAfterTheAppClosedIsIgnored() {
        start(navigation().putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CITY", "Springfield"));
        fix(48.137, 11.575);
        // The activity is destroyed while the lookup is still queued, so its result arrives after
        // the app has closed.
        controller.pause().stop().destroy();

        geocode(address("Springfield, IL", 39.78, -89.65));

        assertFalse(routed());
    }

    /** On the car screen the knob moves to the second row of the list and its press picks that row. */
    @Test
    public void severalGeocodingResultsAreOfferedInAList() throws Exception {
        // A device's windows start in touch mode; the knob's first event leaves it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The car link sends the knob events of this test to the app.
        host = new CarLinkHost();
        host.link("2.0.x");
        start(navigation().putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CITY", "Springfield"));
        fix(48.137, 11.575);

        geocode(address("Springfield, IL", 39.78, -89.65), address("Springfield, MA", 42.10, -72.59));

        assertFalse(routed());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Two results open a selection dialog instead of a route; its list holds one row per
        // address.
        assertEquals(2, findList(dialog.getWindow().getDecorView()).getAdapter().getItemCount());
        host.knob("cw");
        host.knob("cw");
        host.knob("ok");
        // The second address is routed; 42.10 appears as 42.1 because the double is printed
        // without trailing zeros.
        assertTrue(RecordingWebView.COMMANDS.contains("javascript:mySpinAddRoute(48.137, 11.575, 42.1, -72.59, [])"));
    }

    /** Back while a search runs ("Searching..." shows) closes the search; the app stays on its map. */
    @Test
    public void backDuringASearchLeavesTheAppRunning() {
        start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.search_button).performClick();
        idle();
        SearchEditText search = activity.findViewById(R.id.search_edit);
        search.setText("Springfield");
        // Enter starts the search; its lookup stays queued on the paused executor, so the
        // searching dialog stays open.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // BACK closes the dialog and the search fragment while the activity keeps running.
        activity.onBackPressed();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SearchFragment"));
    }

    @Test
    public void pageEventsUpdateTheMapAndAPickedAddressIsRouted() {
        start(new Intent(Intent.ACTION_MAIN));
        fix(48.137, 11.575);
        View follow = activity.findViewById(R.id.follow_button);
        View zoomIn = activity.findViewById(R.id.zoom_in_button);
        assertTrue(((Checkable) follow).isChecked());

        // Page events arrive through the bridge: a drag start turns follow mode off, and the
        // camera change reports zoom 16.
        page.mySpinMapOnMapDragStart();
        page.mySpinMapOnCameraChange(48.2, 11.6, 0, 0, 16);
        idle();

        assertFalse(((Checkable) follow).isChecked());
        assertEquals(16f, mapView.getMap().getCameraPosition().getZoom(), 0);
        // At this zoom the zoom-in button is drawn at alpha 0.2.
        assertEquals(0.2f, zoomIn.getAlpha(), 0.001f);

        ((SelectionListener) activity.getSupportFragmentManager()
                .findFragmentByTag("MainFragment")).onAddressSelected(address("Marienplatz 1, München", 48.137, 11.576));
        // A picked address is routed from the last fix (48.137, 11.575) to its own coordinates,
        // and its address line becomes the label.
        assertTrue(RecordingWebView.COMMANDS.contains("javascript:mySpinAddRoute(48.137, 11.575, 48.137, 11.576, [])"));
        assertEquals("Marienplatz 1, München",
                ((TextView) activity.findViewById(R.id.destination_label)).getText().toString());
    }

    @Test
    public void chosenMapTypeIsAppliedAndStored() {
        start(new Intent(Intent.ACTION_MAIN));

        activity.findViewById(R.id.map_type_button).performClick();
        idle();
        MapsSettingsFragment settings = (MapsSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SettingsFragment");
        assertNotNull(settings);
        // Item 2 must be sent to the page as map type 2, be stored in the profile, and close the
        // settings, leaving the back stack empty.
        settings.onItemClicked(2);
        idle();

        assertTrue(RecordingWebView.COMMANDS.contains("javascript:mySpinMapMapType(2)"));
        assertEquals(2, ProfileStore.getInstance(activity).getMapType());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
