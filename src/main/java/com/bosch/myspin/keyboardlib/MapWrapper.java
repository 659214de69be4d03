/*
 * Connects app code to a map page running in a web view. The public methods build script URLs and
 * send them through WebViewBridge.webViewExecuteCommand. The inner JavaScriptHandler receives the
 * page's callbacks: it updates the cached camera, collects place results and passes events to the
 * registered listeners. Location fixes come from LocationManager into onLocationChanged, which
 * draws them on the page and passes them on. A place search spans several calls: searchForLocation
 * clears the shared list, the page adds each hit through mySpinAddSearchResult, and
 * mySpinOnSearchForPlacesFinished hands a copy to the listener. Each listener is a single slot, so
 * setting one replaces the earlier one.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Controls the map page of a {@link MapSymbolRegistry}: camera, map type, route, places search and
 * the user's location. It turns the calls of the page's script handler into map events.
 */
public class MapWrapper implements LocationListener {

    /**
     * Listener for the user dragging the map.
     */
    public interface OnMapDragListener {
        void onMapDragStart();

        void onMapDrag();

        void onMapDragEnd();
    }

    /**
     * Listener for camera changes of the map page.
     */
    public interface OnCameraChangeListener {
        void onCameraChange(MapCameraPosition cameraPosition);
    }

    /**
     * Listener for new fixes of the user's location.
     */
    public interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    /**
     * Receives the places found by {@link #searchForLocation(String, MapLatLng, int)} with the status
     * of the search ("OK", "ZERO_RESULTS", "REQUEST_DENIED"...).
     */
    public interface PlaceSearchResults {
        void onSearchForPlacesFinished(ArrayList<PlaceResult> places, String status);
    }

    private static final String TAG = "MySpin:MapWrapper";

    private final Context context;
    private final MapUiSettings uiSettings;
    /**
     * Filled on the handler's thread and cleared by searchForLocation, so every access
     * synchronizes on the list itself.
     */
    private final ArrayList<PlaceResult> places = new ArrayList<>();
    /**
     * Written by the handler on each camera report and read by getCameraPosition without locking.
     * Each report replaces the object; an existing one is never changed.
     */
    private MapCameraPosition cameraPosition;
    private OnMapDragListener dragListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnLocationChangedListener locationChangedListener;
    private PlaceSearchResults placeSearchResults;
    /**
     * Lets repeated calls with the same value do nothing. Reset to false when the permission check
     * fails.
     */
    private boolean myLocationEnabled;

    MapWrapper(Context context, MapOptions options) {
        // Keeps the application context rather than the caller's, and uses it only to fetch the
        // location service.
        this.context = context.getApplicationContext();
        // The settings start from the options' zoom flag without sending a command to the page.
        uiSettings = new MapUiSettings(options.zoomControlsEnabled);
    }

    /**
     * @return the live UI settings of the map
     */
    public MapUiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Moves the camera of the map.
     */
    public void moveCamera(CameraUpdate update) {
        // The update carries a ready-made script URL, which is sent unchanged.
        WebViewBridge.webViewExecuteCommand(update.command);
    }

    /**
     * @return the camera last reported by the page, null before the first report
     */
    public MapCameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Sets the map type: 1 roadmap, 2 satellite, 3 terrain, 4 hybrid.
     */
    public void setMapType(int mapType) {
        // The value goes into the script as given; no range check is made here.
        WebViewBridge.webViewExecuteCommand("javascript:mySpinMapMapType(" + mapType + ")");
    }

    /**
     * Shows the user's location on the map and reports its fixes, or stops doing so.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // An unchanged state returns early, so updates are not registered twice or removed for
        // nothing.
        if (enabled == myLocationEnabled) {
            return;
        }
        // The flag is set before the request, so the SecurityException branch below has to reset
        // it.
        myLocationEnabled = enabled;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            // Unregisters this listener from every provider at once, then clears the location from
            // the page.
            locationManager.removeUpdates(this);
            WebViewBridge.webViewExecuteCommand("javascript:mySpinRemoveLocation()");
            return;
        }
        try {
            // Asks GPS and network, where they exist, for fixes at most every 1000 ms with no
            // minimum distance, delivered on the main looper. Both providers feed
            // onLocationChanged, so their fixes may interleave.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Skips providers the device lacks, because requestLocationUpdates rejects an
                // unknown provider.
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // Without permission nothing is shown, so the flag goes back to false and a later call
            // with true tries again.
            myLocationEnabled = false;
            Log.e(TAG, "No permission to read the location", e);
        }
    }

    public void setOnMapDragListener(OnMapDragListener listener) {
        dragListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnLocationChangedListener(OnLocationChangedListener listener) {
        locationChangedListener = listener;
    }

    public void setOnSearchForPlacesFinished(PlaceSearchResults listener) {
        placeSearchResults = listener;
    }

    /**
     * Draws the driving route from origin to destination.
     */
    public void addRoute(MapLatLng origin, MapLatLng destination) {
        WebViewBridge.webViewExecuteCommand("javascript:mySpinAddRoute(" + origin.latitude + ", " + origin.longitude
                + ", " + destination.latitude + ", " + destination.longitude + ", [])");
    }

    /**
     * Removes the route and its destination marker.
     */
    public void removeRoute() {
        WebViewBridge.webViewExecuteCommand("javascript:mySpinRouteRemove()");
    }

    /**
     * Searches places matching the text around a position; the result goes to the listener set with
     * {@link #setOnSearchForPlacesFinished(PlaceSearchResults)}.
     *
     * @param query the text to search for
     * @param location the centre of the search
     * @param radius the radius of the search in metres
     */
    public void searchForLocation(String query, MapLatLng location, int radius) {
        // Cleared under the lock so that hits of an earlier search are not mixed into this one.
        synchronized (places) {
            places.clear();
        }
        // A javascript: URL is percent-decoded before it runs, so a '%' of the text is kept as %25.
        WebViewBridge.webViewExecuteCommand("javascript:mySpinSearchForPlace(" + JSONObject.quote(query).replace("%", "%25")
                + ", " + location.latitude + ", " + location.longitude + ", " + radius + ")");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Sends latitude, longitude and accuracy, and the bearing only when the fix has one, so
        // the script call takes three or four arguments. For example, a fix with bearing 90 ends
        // in ", 90.0)". The page is updated before the listener is called.
        WebViewBridge.webViewExecuteCommand("javascript:mySpinOnLocationChanged(" + location.getLatitude() + ", "
                + location.getLongitude() + ", " + location.getAccuracy()
                + (location.hasBearing() ? ", " + location.getBearing() : "") + ")");
        // The listener is optional. It runs on the main looper, because updates were requested
        // there.
        if (locationChangedListener != null) {
            locationChangedListener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Fixes are all that the map uses.
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Fixes are all that the map uses.
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Fixes are all that the map uses.
    }

    /**
     * The object the map page calls as window.MySpinJavaScriptHandler. The page calls it on a
     * thread of its own.
     */
    public class JavaScriptHandler {

        /**
         * Clicks are only logged; no listener is told.
         */
        @JavascriptInterface
        public void mySpinMapOnClick(double latitude, double longitude) {
            Log.d(TAG, "Map clicked at " + latitude + ", " + longitude);
        }

        @JavascriptInterface
        public void mySpinMapOnMapDragStart() {
            // Each drag callback reads the listener field when it runs, so a listener set or
            // cleared in between takes effect on the next event. With no listener the event is
            // dropped.
            if (dragListener != null) {
                dragListener.onMapDragStart();
            }
        }

        @JavascriptInterface
        public void mySpinMapOnMapDrag() {
            if (dragListener != null) {
                dragListener.onMapDrag();
            }
        }

        @JavascriptInterface
        public void mySpinMapOnMapDragEnd() {
            if (dragListener != null) {
                dragListener.onMapDragEnd();
            }
        }

        @JavascriptInterface
        public void mySpinMapOnCameraChange(double latitude, double longitude, double bearing, double tilt,
                double zoom) {
            // The page reports doubles; bearing, tilt and zoom are narrowed to float. The position
            // is stored before the listener runs, so getCameraPosition already returns it inside
            // the callback.
            cameraPosition = new MapCameraPosition(new MapLatLng(latitude, longitude), (float) bearing, (float) tilt,
                    (float) zoom);
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(cameraPosition);
            }
        }

        /**
         * Marker events are only logged.
         */
        @JavascriptInterface
        public void mySpinMarkerOnMarkerClick(int id, double latitude, double longitude) {
            Log.d(TAG, "Marker " + id + " clicked at " + latitude + ", " + longitude);
        }

        @JavascriptInterface
        public void mySpinMarkerOnMarkerDragStart(int id, double latitude, double longitude) {
            Log.d(TAG, "Marker " + id + " drag started at " + latitude + ", " + longitude);
        }

        @JavascriptInterface
        public void mySpinMarkerOnMarkerDrag(int id, double latitude, double longitude) {
            Log.d(TAG, "Marker " + id + " dragged to " + latitude + ", " + longitude);
        }

        @JavascriptInterface
        public void mySpinMarkerOnMarkerDragEnd(int id, double latitude, double longitude) {
            Log.d(TAG, "Marker " + id + " dropped at " + latitude + ", " + longitude);
        }

        @JavascriptInterface
        public void mySpinAddSearchResult(String address, String name, double latitude, double longitude) {
            // Wraps the coordinates in a Location with a fixed provider name; only latitude and
            // longitude are set.
            Location location = new Location("places");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            // Added under the list lock, because searchForLocation may clear the list from another
            // thread.
            synchronized (places) {
                places.add(new PlaceResult(address, name, location));
            }
        }

        @JavascriptInterface
        public void mySpinOnSearchForPlacesFinished(String status) {
            ArrayList<PlaceResult> found;
            // Copies and clears in one locked step. The listener gets a list of its own and the
            // next search starts from empty; with no hits it gets an empty list.
            synchronized (places) {
                found = new ArrayList<>(places);
                places.clear();
            }
            // With no listener set, the hits are discarded.
            if (placeSearchResults != null) {
                placeSearchResults.onSearchForPlacesFinished(found, status);
            }
        }
    }
}
