package com.bosch.myspin.htmlcontainer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bosch.myspin.serversdk.KeyboardVisibilityListener;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.ServerSdkException;
import com.bosch.myspin.serversdk.focuscontrol.FocusControlListener;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic Android activity hosting the MY SPIN HTML container web apps.
 */
public abstract class BaseContainerAppActivity extends Activity implements MySpinBridgeHostCallback, FocusControlListener {
    /** Certify type for android API. */
    public static final String CERT_FACTORY_TYPE = "X.509";
    /** Constant string for getting a byte array from android API. */
    public static final String BYTE_ARRAY_KEY_TYPE = "x509-certificate";
    /** The value is used to load about:blank page. */
    private static final String ABOUT_BLANK = "about:blank";
    /**
     * The value is used to identify the self signed root certificate. This file should be located in the assets folder.
     */
    private static final String SELF_SIGNED_ROOT_CERT = "root_ca.cer";
    /** Helper flag for local logging. */
    protected static final boolean LOCAL_LOG = false;
    /** TAG for logging. */
    private static final String TAG = "MS-HTML:BaseContainer";
    /** Logging Tag for JS console messages. */
    private static final String JS_LOG_TAG = "MS:WebApp:JS";
    /** Client for JS console log. */
    private static final WebChromeClient LOG_CLIENT = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(final ConsoleMessage cm) {
            switch (cm.messageLevel()) {
                case DEBUG:
                    Log.d(JS_LOG_TAG, cm.message() + "\nLine: " + cm.lineNumber() + " -- Source: " + cm.sourceId());
                    break;
                case WARNING:
                    Log.w(JS_LOG_TAG, cm.message() + "\nLine: " + cm.lineNumber() + " -- Source: " + cm.sourceId());
                    break;
                case ERROR:
                    Log.e(JS_LOG_TAG, cm.message() + "\nLine: " + cm.lineNumber() + " -- Source: " + cm.sourceId());
                    break;
                default:
                    Log.i(JS_LOG_TAG, cm.message() + "\nLine: " + cm.lineNumber() + " -- Source: " + cm.sourceId());
                    break;
            }
            return true;
        }
    };
    /** Instance of frame layout, which consists of editText (ImeEditText) and WebView. */
    private FrameLayout frameLayout;
    /** Instance of ImeEditText. */
    private ImeEditText editText;
    /** Instance of Web view. */
    private WebView webView;
    /** Current application URL. */
    private String appUrl;
    /** Listener for layout changes, used to scale the WebView. */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /** Bridge between the web app and application template. */
    private MySpinBridge mySpinBridge;
    /** true, if the device is in RTL mode, false otherwise. */
    private boolean isRtl;
    /** The current device density.*/
    private float deviceDensity;
    /** The web app ID. */
    private String webAppId;
    /** Listener for connection state. */
    private final SdkInfo.ConnectionStateListener connectionStateListener = new SdkInfo.ConnectionStateListener() {
        // Connecting sizes the WebView to the video resolution and scales it to fit. Disconnecting
        // restores the unscaled full-size layout.
        @Override
        public void onConnectionStateChanged(final boolean isConnected) {
            if (isConnected) {
                adjustScaleForConnectedMode();
            } else {
                adjustScaleForDisconnectedMode();
            }
        }
    };
    /** The listener for the keyboard visibility changes. */
    private final KeyboardVisibilityListener keyboardVisibilityListener = new KeyboardVisibilityListener() {
        @Override
        public void onKeyboardVisibilityChanged(final boolean isVisible) {
            // The bridge is null until the first app is loaded, so earlier keyboard events are
            // dropped.
            if (mySpinBridge != null) {
                mySpinBridge.onKeyboardVisibilityChanged(isVisible);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once. It decides which edge the scaled WebView stays anchored to.
        isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Remote debugging starts off on every creation. Only setRemoteDebuggingAllowed turns it
        // on.
        WebView.setWebContentsDebuggingEnabled(false);
        // Keeps appUrl non-null before the first app is loaded.
        appUrl = ABOUT_BLANK;

        frameLayout = new FrameLayout(this);
        frameLayout.setId(View.generateViewId());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The ImeEditText is added first, so every WebView added later sits above it. It is handed
        // to each new MySpinBridge.
        editText = new ImeEditText(this);
        editText.setId(View.generateViewId());
        editText.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frameLayout.addView(editText);

        setContentView(frameLayout);

        // Used to convert the SDK screen size to pixels when connected.
        deviceDensity = getResources().getDisplayMetrics().density;

        // Registered on the application, so the cache gets component callbacks independent of this
        // activity.
        getApplication().registerComponentCallbacks(WebAppCache.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bridge is active and started only between resume and pause.
        if (mySpinBridge != null) {
            mySpinBridge.setActive(true);
            mySpinBridge.start();
        }
        SdkInfo.getInstance().registerActivity(this);
        SdkInfo.getInstance().addConnectionStateListener(connectionStateListener);
        SdkInfo.getInstance().addKeyboardVisibilityListener(keyboardVisibilityListener);
        // Only the WebView present now gets a cache mode. One created later by loadNewApp keeps
        // the default until the next resume.
        if (!isNetworkAvailable()) {
            if (webView != null) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            }
        } else {
            if (webView != null) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mySpinBridge != null) {
            mySpinBridge.setActive(false);
            mySpinBridge.stop();
        }
        SdkInfo.getInstance().unregisterActivity();
        SdkInfo.getInstance().removeConnectionStateListener(connectionStateListener);
        SdkInfo.getInstance().removeKeyboardVisibilityListener(keyboardVisibilityListener);
    }

    @Override
    protected void onDestroy() {
        // The listener references the WebView and frame layout. Removing it stops later layout
        // passes from using them.
        if (globalLayoutListener != null) {
            frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }

        // The bridge is only stopped here. It stays in WebAppCache together with its WebView.
        if (mySpinBridge != null) {
            mySpinBridge.stop();
        }
        // A View can have only one parent, so detaching lets a cached WebView be added to another
        // layout later.
        frameLayout.removeAllViews();
        super.onDestroy();
    }

    @Override
    public void onFocusControlEvent(final MySpinFocusControlEvent focusControlEvent) {
        // Focus-control events are meant for the WebView, so it takes focus before the event is
        // forwarded.
        if (webView != null && !webView.isFocused()) {
            webView.requestFocus();
        }
        if (mySpinBridge != null) {
            mySpinBridge.onFocusControlEvent(focusControlEvent);
        }
    }

    /**
     * Load a new Web app into the WebView and inform the MySpinBridge.
     *
     * @param newWebAppId id of the web app to be loaded.
     * @param newUrl      url of the web app to be loaded.
     */
    public void loadNewApp(final String newWebAppId, final String newUrl) {

        // webAppId must be set before resetAndLoad, which uses it as the cache key. webView and
        // mySpinBridge are always assigned together, so a non-null webView means the bridge is
        // non-null too.
        webAppId = newWebAppId;
        if (webView != null) {
            // The outgoing app is stopped and detached but stays in the cache, so switching back
            // reuses its page state.
            mySpinBridge.setActive(false);
            mySpinBridge.stop();
            frameLayout.removeView(webView);
        }
        WebAppCache.CachedWebApp cachedWebApp = WebAppCache.getInstance().get(webAppId);
        if (cachedWebApp != null) {
            WebAppCache.getInstance().put(cachedWebApp);
            webView = cachedWebApp.getWebView();
            // A cached app resumes at its current URL, and later reloads go to that URL.
            appUrl = webView.getUrl();
            mySpinBridge = cachedWebApp.getMySpinBridge();
            // The cached bridge may belong to an earlier activity instance. Rebinding the callback
            // routes its requests to this one.
            cachedWebApp.getMySpinBridge().setHostCallback(this);
            mySpinBridge.setActive(true);
            mySpinBridge.start();
            frameLayout.addView(webView);
            webView.requestFocus();
        } else {
            resetAndLoad(newUrl);
        }
    }

    private void resetAndLoad(final String newUrl) {
        appUrl = newUrl;
        webView = new WebView(this);

        webView.setId(View.generateViewId());
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Every focus direction points back at the WebView itself, so focus navigation never moves
        // to another view.
        webView.setNextFocusForwardId(webView.getId());
        webView.setNextFocusRightId(webView.getId());
        webView.setNextFocusUpId(webView.getId());
        webView.setNextFocusLeftId(webView.getId());
        webView.setNextFocusDownId(webView.getId());

        configureForHtmlContainer();

        // The bridge is exposed to page JavaScript as "myspin" and the version helper as
        // "_tempVersion". Both are added before loadUrl so they exist on the first page.
        mySpinBridge = new MySpinBridge(webView, editText, this, this);
        webView.addJavascriptInterface(mySpinBridge, "myspin");

        webView.addJavascriptInterface(new VersionJsInterface(), "_tempVersion");

        frameLayout.addView(webView);
        if (globalLayoutListener != null) {
            adjustScaleForConnectedMode();
        }

        // The TLS client gets the asset root certificate, which is null if loading failed, plus
        // the subclass's error listener and credentials. It is installed before the first load.
        webView.setWebViewClient(new TlsWebViewClient(loadCertToCheckTlsConnection(), getErrorListener(),
                getUserNamePassword()));
        webView.requestFocus();
        webView.loadUrl(newUrl);

        // Every freshly loaded app is cached under webAppId, so a later loadNewApp with the same
        // id reuses this WebView instead of loading again.
        WebAppCache.CachedWebApp cachedWebApp = new WebAppCache.CachedWebApp(webAppId, webView, mySpinBridge);
        WebAppCache.getInstance().put(cachedWebApp);
    }

    /**
     * Helper class to publish the version Json to the webapp.
     */
    class VersionJsInterface {

        /** Returns a JSON with the version information of the launcher and the interface implementation.
         *
         * @return a JSON string with the following fields:
         * {
         *     launcherInterface {
         *         major: major version number,
         *         minor: minor version number,
         *         micro: micro version number
         *     },
         *     launcher {
         *         major: major version number,
         *         minor: minor version number,
         *         micro: micro version number,
         *         build: build version number
         *     }
         * }
         */
        @JavascriptInterface
        public String getVersionJsonAsString() {
            // The launcher interface version is fixed at 1.3.0. Only the launcher part comes from
            // the package.
            try {
                JSONObject versionObjectLauncherInterface = new JSONObject();
                versionObjectLauncherInterface.put("major", 1);
                versionObjectLauncherInterface.put("minor", 3);
                versionObjectLauncherInterface.put("micro", 0);

                JSONObject versionObjectLauncher = new JSONObject();
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Example: versionName "2.5.1" gives major 2, minor 5, micro 1. Missing positions
                // stay 0, and a non-numeric part such as "5b" is logged and stays 0.
                String[] launcherVersionSplit = packageInfo.versionName.split("\\.");
                // major, minor, micro, build
                int[] launcherVersionNumbers = {0, 0, 0, 0};
                String[] launcherVersionText = new String[] {"major", "minor", "micro", "build"};
                for (int i = 0; i < launcherVersionNumbers.length; i++) {
                    try {
                        if (i < launcherVersionSplit.length) {
                            launcherVersionNumbers[i] = Integer.parseInt(launcherVersionSplit[i]);
                        }
                    } catch (NumberFormatException numberFormatException) {
                        Log.e(TAG, "MySPINVersions.getVersionJsonAsString() missing version number at position " + i,
                                numberFormatException);
                    }
                    versionObjectLauncher.put(launcherVersionText[i], launcherVersionNumbers[i]);
                }
                // overwrite build number with the last 4 digits of the versionCode
                versionObjectLauncher.put("build", packageInfo.versionCode % 10000);

                JSONObject versionObject = new JSONObject();
                versionObject.put("launcherInterface", versionObjectLauncherInterface);
                versionObject.put("launcher", versionObjectLauncher);

                return versionObject.toString();
            } catch (JSONException | PackageManager.NameNotFoundException exception) {
                Log.w("MS:BaseContainerA.Act", "could not convert the version number.");
            }
            // The caller gets an empty string, not JSON, when the package lookup or JSON building
            // fails.
            return "";
        }

    }

    /**
     * Removes the current web app from the cache.
     */
    protected void resetApp() {
        // Only drops the cache entry. The WebView on screen keeps running until another app is
        // loaded.
        WebAppCache.getInstance().remove(webAppId);
    }

    /** @return currently active WebView. */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Enable remote debugging.
     * @param state true if remote debugging should be enabled
     */
    public void setRemoteDebuggingAllowed(final boolean state) {
        WebView.setWebContentsDebuggingEnabled(state);
    }

    /**
     * Does nothing before the first app is loaded.
     */
    public void clearCacheAndReload() {
        if (webView != null) {
            // The blank page replaces the web app before the bridge is reset and storage is wiped.
            // The app is loaded again from appUrl only at the end.
            webView.loadUrl(ABOUT_BLANK);
            mySpinBridge.reset();

            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();

            // Cookies, web storage and the cache directory are shared by every WebView in the
            // process, so cached web apps lose theirs too.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();

            WebStorage.getInstance().deleteAllData();

            // Only direct children are deleted. The directory itself is kept as the configured app
            // cache path.
            File cacheDir = new File(getCacheDir(), "htmlcontainer");
            if (cacheDir.isDirectory()) {
                File[] children = cacheDir.listFiles();
                if (children != null && children.length > 0) {
                    for (File child : children) {
                        child.delete();
                    }
                }
            }

            webView.loadUrl(appUrl);
        }
    }

    /**
     * Adjust the scale of the WebView if the screen size is not equal to the original video resolution.
     */
    private void adjustScaleForConnectedMode() {
        try {
            Point videoStreamSize = SdkInfo.getInstance().getScreenSize();
            // The SDK size is multiplied by density to get pixels. Example: 800x480 at density 2
            // gives a 1600x960 WebView, which a 1200x720 frame scales by 0.75 on both axes.
            float videoRealSizeWidth = videoStreamSize.x * deviceDensity;
            float videoRealSizeHeight = videoStreamSize.y * deviceDensity;

            // A zero size from the SDK leaves layout and scale unchanged.
            if (videoRealSizeWidth > 0 && videoRealSizeHeight > 0 && webView != null) {
                ViewTreeObserver viewTreeObserver = frameLayout.getViewTreeObserver();
                // A dead observer cannot take listeners, so nothing is changed then.
                if (viewTreeObserver.isAlive()) {
                    webView.setLayoutParams(new FrameLayout.LayoutParams(
                            (int) videoRealSizeWidth, (int) videoRealSizeHeight));
                    // Only one layout listener is kept. An earlier one would apply an old video
                    // size.
                    if (globalLayoutListener != null) {
                        viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
                    }
                    globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            float screenSizeWidth = frameLayout.getWidth();
                            float screenSizeHeight = frameLayout.getHeight();
                            // In RTL the pivot is the right edge, so the scaled WebView stays
                            // aligned right. Otherwise it stays at the top-left corner.
                            if (isRtl) {
                                webView.setPivotX(videoRealSizeWidth);
                                webView.setPivotY(0);
                            } else {
                                webView.setPivotX(0);
                                webView.setPivotY(0);
                            }
                            // Width and height are scaled separately, so the result fills the
                            // frame even when its aspect ratio differs from the video's.
                            webView.setScaleX(screenSizeWidth / videoRealSizeWidth);
                            webView.setScaleY(screenSizeHeight / videoRealSizeHeight);
                        }
                    };
                    viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
                }
            }
        } catch (ServerSdkException serverSdkException) {
            Log.w(TAG, "Problem during retrieving screen size: " + serverSdkException.toString());
            // Without a screen size the WebView falls back to the full-size, unscaled layout.
            adjustScaleForDisconnectedMode();
        }
    }

    /**
     * Reset the WebView scale to default values.
     */
    private void adjustScaleForDisconnectedMode() {
        if (webView != null) {
            // Restores the layout and scale that resetAndLoad starts with.
            webView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setScaleX(1);
            webView.setScaleY(1);
        }
    }

    /**
     * Configure WebView to be used as MY SPIN HtmlContainer.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureForHtmlContainer() {
        webView.setLayerType(View.LAYER_TYPE_NONE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.BLACK);

        // create app cache for webApp
        File cacheDir = new File(getCacheDir(), "htmlcontainer");
        // App cache is only enabled when the directory exists or can be created. Otherwise the
        // WebView runs without it.
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            webView.getSettings().setAppCacheEnabled(cacheDir.exists());
            webView.getSettings().setAppCachePath(cacheDir.getAbsolutePath());
        } else {
            Log.w(TAG, "configureForHtmlContainer: failed to create app cache!");
        }

        // additional settings
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSaveFormData(true);

        // make sure no scrollbars are shown
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /**
     * Loads self signed certificate, which is needed to confirm TLS connections from this application.
     *
     * @return new self signed certificate.
     */
    private Certificate loadCertToCheckTlsConnection() {
        // Returns null if the asset is missing or is not a valid X.509 certificate. The error is
        // only logged.
        Certificate ca = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance(CERT_FACTORY_TYPE);
            InputStream caInput = getApplicationContext().getAssets().open(SELF_SIGNED_ROOT_CERT);
            ca = cf.generateCertificate(caInput);
            caInput.close();
        } catch (CertificateException | IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return ca;
    }

    /**
     * Check whether a network connection is available.
     * @return true if any network is available.
     */
    private boolean isNetworkAvailable() {
        // Returns false when the service is unavailable, which makes onResume choose cache-only
        // loading.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * @return an instance of {@link MySpinWebViewErrorListener}
     */
    protected abstract MySpinWebViewErrorListener getErrorListener();

    /**
     * @return a pair of user name and password.
     */
    protected abstract Pair<String, String> getUserNamePassword();


    @Override
    public void onReload() {
        clearCacheAndReload();
    }

    @Override
    public Location getLastKnownLocation() {
        // Returns null without fine location permission. With it, the best enabled fine-accuracy
        // provider is asked first.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ContextCompat.checkSelfPermission(BaseContainerAppActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Location l = null;
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        if (locationManager != null) {
            String bestProvider = locationManager.getBestProvider(criteria, true);
            if (bestProvider != null) {
                l = locationManager.getLastKnownLocation(bestProvider);
            }
            if (l != null) {
                return l;
            }

            // Fallback: among the other enabled providers, the fix with the smallest accuracy
            // radius wins. Returns null if none has a fix.
            List<String> availableProviders = locationManager.getProviders(true);
            // The best provider already returned null, so it is not asked again.
            availableProviders.remove(bestProvider);

            for (String provider : availableProviders) {
                Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                if (lastKnownLocation != null && (l == null || lastKnownLocation.getAccuracy() < l.getAccuracy())) {
                    l = lastKnownLocation;
                }
            }
        }

        return l;
    }

    /**
     * Forward a mySPIN access token to the content provider.
     * @param providerId provider id of the requested access token.
     * @param accessToken actual access token.
     * @param expiresIn expires in.
     * @param error the error code the content provider needs to react to.
     */
    public void forwardRequestedAccessToken(final String providerId, final String accessToken, final long expiresIn, final AccessTokenError error) {
        // Responses that arrive before any app is loaded are dropped.
        if (mySpinBridge != null) {
            mySpinBridge.forwardRequestedAccessToken(providerId, accessToken, expiresIn, error);
        }
    }

    /**
     * Forward the response of an access token refresh to the content provider.
     * @param providerId provider id of the requested access token.
     * @param error the error code the content provider needs to react to.
     */
    public void forwardRefreshResponse(final String providerId, final AccessTokenError error) {
        if (mySpinBridge != null) {
            mySpinBridge.forwardRefreshResponse(providerId, error);
        }
    }

    /**
     * Forward the response to a log in request to the content provider.
     * @param loginRequestError the error code the content provider needs to react to.
     */
    public void forwardLoginRequestResponse(final LoginRequestError loginRequestError) {
        if (mySpinBridge != null) {
            mySpinBridge.forwardLoginRequestResponse(loginRequestError);
        }

    }
}
