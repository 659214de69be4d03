/*
 * Process-wide store of loaded web apps, pairing each app id with its WebView and bridge so a page
 * can be shown again without reloading. As a ComponentCallbacks2 it reacts to memory pressure by
 * stopping, destroying and dropping every cached WebView that has no parent view. get, put, remove
 * and the drop all share the instance lock.
 */
package com.bosch.myspin.htmlcontainer;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.util.Log;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps the WebView and bridge of each loaded web app by app id, so switching back to an app
 * keeps its page state. When memory runs low, the apps not on screen are dropped.
 */
public final class WebAppCache implements ComponentCallbacks2 {

    private static final String TAG = "MS-HTML:WebAppCache";

    private static final WebAppCache INSTANCE = new WebAppCache();

    /** Cached apps by id, in the order they were put. */
    private final LinkedHashMap<String, CachedWebApp> cache = new LinkedHashMap<>();

    private WebAppCache() {
    }

    public static WebAppCache getInstance() {
        return INSTANCE;
    }

    /**
     * @return the cached app of the id, or null if it is not cached.
     */
    public synchronized CachedWebApp get(String id) {
        return cache.get(id);
    }

    /**
     * Caches the app under its id, replacing an earlier entry of the id.
     */
    public synchronized void put(CachedWebApp cachedWebApp) {
        // Removing first moves the entry to the end, because LinkedHashMap alone keeps a
        // re-inserted key in its old place.
        cache.remove(cachedWebApp.getId());
        cache.put(cachedWebApp.getId(), cachedWebApp);
    }

    /**
     * Removes the app of the id from the cache; its WebView is left to its current user.
     */
    public synchronized void remove(String id) {
        // The bridge is not stopped either; this only forgets the entry.
        cache.remove(id);
    }

    /**
     * Drops and destroys all cached apps whose WebView is not shown.
     */
    private synchronized void dropHiddenApps() {
        Iterator<CachedWebApp> iterator = cache.values().iterator();
        while (iterator.hasNext()) {
            CachedWebApp cachedWebApp = iterator.next();
            WebView webView = cachedWebApp.getWebView();
            // A WebView without a parent is attached to no view hierarchy, which is taken to mean
            // it is not on screen.
            if (webView.getParent() == null) {
                Log.i(TAG, "dropping cached web app " + cachedWebApp.getId());
                // The bridge is stopped before destroy, so its listeners leave the edit field and
                // the keyboard is closed while the WebView still exists.
                cachedWebApp.getMySpinBridge().stop();
                webView.destroy();
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                iterator.remove();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Levels from TRIM_MEMORY_RUNNING_LOW upward, including the UI-hidden and background
        // levels, trigger the drop; TRIM_MEMORY_RUNNING_MODERATE does not.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            dropHiddenApps();
        }
    }

    @Override
    public void onLowMemory() {
        dropHiddenApps();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // the cached pages follow the configuration of the activity that shows them
    }

    /**
     * A cached web app: its id, WebView and bridge.
     */
    public static class CachedWebApp {

        private final String id;
        private final WebView webView;
        private final MySpinBridge mySpinBridge;

        public CachedWebApp(String id, WebView webView, MySpinBridge mySpinBridge) {
            this.id = id;
            this.webView = webView;
            this.mySpinBridge = mySpinBridge;
        }

        public String getId() {
            return id;
        }

        public WebView getWebView() {
            return webView;
        }

        public MySpinBridge getMySpinBridge() {
            return mySpinBridge;
        }
    }
}
