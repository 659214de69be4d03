/*
 * A WebView that loads the map page from in-memory HTML and serves the page's script files from
 * MapScriptSources by their file name. The page reaches Java through MapWrapper's
 * JavaScriptHandler, and Java reaches the page through the static WebViewBridge, which this view
 * registers with on creation and on resume. On the first finished page load the options are pushed
 * and the map is initialised. The loaded event is then reported exactly once, after both the page
 * has loaded and a listener has been set.
 */
package com.bosch.myspin.keyboardlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map view: a web view showing the map page of {@link MapScriptSources}. The page's scripts
 * are served from the same sources, and the page calls back through the MySpinJavaScriptHandler
 * object of its {@link MapWrapper}. Pages the map tries to open are not shown but reported.
 */
public class MapSymbolRegistry extends WebView {

    /**
     * Listener for the map being ready for use.
     */
    public interface OnMapLoadedListener {
        void onMapLoadedListener();
    }

    /**
     * Listener for an address the map tried to open.
     */
    public interface OnUrlLoadedListener {
        void onUrlLoaded(String url);
    }

    /** The symbols created on the page, indexed by their id. */
    public static List<MapSymbol> mMySpinSymbolList = new ArrayList<>();

    /**
     * The page is loaded with this base, so its relative script references resolve to file URLs,
     * which the client below can serve.
     */
    private static final String BASE_URL = "file:///android_asset/myspinmap/index.html";

    private final MapOptions options;
    private final MapWrapper map;
    /**
     * The scripts are keyed by file name, matched against the last path segment of each request.
     */
    private final Map<String, String> scripts = new HashMap<>();
    private OnMapLoadedListener mapLoadedListener;
    private OnUrlLoadedListener urlLoadedListener;
    /**
     * Set on the first onPageFinished; it stops a second initialisation and allows the loaded
     * report.
     */
    private boolean pageLoaded;
    /**
     * Makes sure the loaded listener is told at most once, even if it is set again.
     */
    private boolean mapLoadedReported;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public MapSymbolRegistry(Context context, MapOptions options) {
        super(context);
        this.options = options;
        map = new MapWrapper(context, options);
        scripts.put("myspinmap.js", MapScriptSources.mMapSource);
        scripts.put("myspinsymbol.js", MapScriptSources.mSymbolSource);
        scripts.put("myspiniconsequence.js", MapScriptSources.mIconSequenceSource);
        scripts.put("myspincircle.js", MapScriptSources.mCircleSource);
        scripts.put("myspinmarker.js", MapScriptSources.mMarkerSource);
        scripts.put("myspinpolygon.js", MapScriptSources.mPolygonSource);
        scripts.put("myspinpolyline.js", MapScriptSources.mPolylineSource);
        scripts.put("myspinlocation.js", MapScriptSources.mLocationSource);
        scripts.put("myspinplaces.js", MapScriptSources.mPlacesSource);
        scripts.put("myspindirections.js", MapScriptSources.mDirectionsSource);

        getSettings().setJavaScriptEnabled(true);
        // The handler is an inner instance of this view's MapWrapper, so the page's callbacks
        // reach this map.
        addJavascriptInterface(map.new JavaScriptHandler(), "MySpinJavaScriptHandler");
        setWebViewClient(new MapPageClient());
        // The bridge is static, so commands go to the view registered last, and this view takes
        // over on creation.
        WebViewBridge.setWebView(this);
        // The symbol list is static and shared, and it is cleared because the new page starts
        // without symbols.
        mMySpinSymbolList.clear();
        // Loading comes last, so the client, the JavaScript interface and the script table are all
        // in place before any request is made.
        loadDataWithBaseURL(BASE_URL, MapScriptSources.mIndexSource, "text/html", "UTF-8", null);
    }

    /**
     * @return the controller of the map
     */
    public MapWrapper getMap() {
        return map;
    }

    /**
     * Sets the listener told once when the map is ready; it is told at once if the map got ready
     * while no listener was set.
     */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
        // A listener set after the page has loaded is told right away, but only if no listener has
        // been told before.
        reportMapLoaded();
    }

    public void setOnUrlLoadedListener(OnUrlLoadedListener listener) {
        urlLoadedListener = listener;
    }

    /**
     * Resumes the page's timers.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-registers this view, because another map view may have taken over the static bridge
        // in the meantime.
        WebViewBridge.setWebView(this);
    }

    /**
     * Ends the location updates and releases the page.
     */
    public void onDestroy() {
        map.setMyLocationEnabled(false);
        WebViewBridge.setWebView(null);
        // After this the view cannot be used again, and the bridge no longer points to it.
        destroy();
    }

    /**
     * @return the opacity of the colour, from 0 to 1
     */
    public static double convertAlpha(int color) {
        // For example 0x80FF0000 has alpha 128, which gives 128 / 255, or about 0.502.
        return Color.alpha(color) / 255.0;
    }

    /**
     * @return the colour without opacity as a page colour, "#RRGGBB"
     */
    public static String convertColor(int color) {
        // The alpha byte is masked off, so 0x80FF0000 gives "#FF0000", and the hex digits are
        // always six and uppercase.
        return String.format("#%06X", color & 0xFFFFFF);
    }

    private void reportMapLoaded() {
        // Whichever comes last, the page load or the setting of a listener, triggers the report,
        // and the flag is set before the call so that reentry cannot report twice.
        if (pageLoaded && !mapLoadedReported && mapLoadedListener != null) {
            mapLoadedReported = true;
            mapLoadedListener.onMapLoadedListener();
        }
    }

    /**
     * Serves the page's scripts, creates the map when the page has loaded and reports the pages it
     * tries to open.
     */
    private class MapPageClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The lookup uses only the last segment, so any URL ending in for example
            // "myspinmap.js" matches, and the scheme is then required to be file.
            String script = scripts.get(request.getUrl().getLastPathSegment());
            // Returning null lets the WebView load the resource itself.
            if (script == null || !"file".equals(request.getUrl().getScheme())) {
                return null;
            }
            return new WebResourceResponse("application/javascript", "UTF-8",
                    new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            if (urlLoadedListener != null) {
                urlLoadedListener.onUrlLoaded(url.toString());
            }
            // Returning true cancels the navigation, so the map page stays shown whether or not a
            // listener is set.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished can be called again, for example for later loads in the same view,
            // and the map must only be initialised once.
            if (pageLoaded) {
                return;
            }
            // The options are initialised and set before mySpinMapInit, so the map is created with
            // them, and places are set up after the map exists.
            WebViewBridge.webViewExecuteCommand("javascript:mySpinMapOptionsInit()");
            WebViewBridge.webViewExecuteCommand("javascript:mySpinMapOptionsMinZoom(" + options.minZoom + ")");
            WebViewBridge.webViewExecuteCommand("javascript:mySpinMapOptionsMaxZoom(" + options.maxZoom + ")");
            // The boolean is concatenated as "true" or "false", which the page reads as a
            // JavaScript literal.
            WebViewBridge.webViewExecuteCommand("javascript:mySpinMapOptionsZoomControl("
                    + options.zoomControlsEnabled + ")");
            WebViewBridge.webViewExecuteCommand("javascript:mySpinMapInit()");
            WebViewBridge.webViewExecuteCommand("javascript:mySpinPlacesInit()");
            // The flag is set only after the commands are queued, and the listener is told after
            // that.
            pageLoaded = true;
            reportMapLoaded();
        }
    }
}
