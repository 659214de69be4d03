package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bosch.myspin.launcherlib.internal.WhitelistEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;

/**
 * Class to cache icons from file or assets
 */
public class IconCache
{
    /**
     * Cache which holds the drawables formerly loaded, so they are not loaded from file or assets again and again.
     */
    private WeakHashMap<String, Drawable> drawableCache;

    /**
     * Static singleton instance of IconCache. Use {@link #getInstance()} to access.
     */
    private static IconCache instance = null;

    private IconCache() {
        // Entries can disappear once the path string used as the key is no longer referenced
        // elsewhere, so a cache hit is never guaranteed.
        drawableCache = new WeakHashMap<>();
    }

    /**
     * @return the singleton instance of this {@link IconCache}
     */
    public static IconCache getInstance() {
        // Created lazily on the first call and kept for the life of the process.
        if(instance == null) {
            instance = new IconCache();
        }
        return instance;
    }

    /**
     * Looks up a icon from {@link #drawableCache} and if not found loads it from file or assets.
     * @param packageContext required to access the assets
     * @param iconPath path AppIcon to load
     * @param iconProvider WhitelistEntry defining App
     * @return Drawable representing App's Icon
     */
    public Drawable getIcon(Context packageContext, String iconPath, WhitelistEntry iconProvider) {
        // Null and empty paths are treated alike: nothing is loaded or cached.
        if (iconPath == null || iconPath.isEmpty()) {
            Log.w("MS-LL:IconCache", "AppIcon path is null.");
            return null;
        }
        Drawable appIcon = drawableCache.get(iconPath);
        if (appIcon != null)
        {
            return appIcon;
        }
        return loadIcon(packageContext, iconPath, iconProvider);
    }

    /**
     * Actually load AppIcon from file or assets
     * @param packageContext required to access the assets
     * @param iconPath path AppIcon to load
     * @param appProvider WhitelistEntry defining App
     * @return Drawable representing App's Icon or null if the file or assets did not exist
     */
    private Drawable loadIcon(Context packageContext, String iconPath, WhitelistEntry appProvider) {
        Drawable drawable = null;

        if (iconPath.startsWith("asset://")) {
            drawable = loadFromAsset(packageContext, iconPath.replace("asset://", appProvider.getIconsPath()));
        } else if (iconPath.startsWith("file://")) {
            drawable = loadFromFile(iconPath.replace("file://", ""));
        }

        if (drawable != null) {
            // Failures are not cached, so a later call for the same path tries loading again.
            drawableCache.put(iconPath, drawable);
        } else {
            Log.w("MS-LL:IconCache", "Couldn't load AppIcon (" + iconPath + ")!");
        }
        return drawable;
    }

    /**
     * Load icon from file system
     * @param path to load icon from
     * @return {@link Drawable} loaded from file system or null if the filed did not exist
     */
    private Drawable loadFromFile(String path) {
        File iconFile = new File(path);
        // A missing or unreadable file returns null instead of throwing. createFromPath can also
        // return null.
        if (iconFile.exists() && iconFile.canRead()) {
            return Drawable.createFromPath(iconFile.getAbsolutePath());
        }
        Log.e("MS-LL:IconCache", "Load drawable from file (" + path + ") failed");
        return null;
    }

    /**
     * Load icon from assets
     * @param packageContext required to get the local {@link android.content.res.AssetManager}
     * @param path to load icon from
     * @return {@link Drawable} loaded from assets or null if the context is null or the asset could not be read
     */
    private Drawable loadFromAsset(Context packageContext, String path) {
        if (packageContext == null) {
            Log.w("MS-LL:IconCache", "Given Context is null");
            return null;
        }

        // try-with-resources closes the stream even when decoding fails.
        try(InputStream ims = packageContext.getAssets().open(path)) {
            return Drawable.createFromStream(ims, null);
        } catch (IOException e) {
            Log.e("MS-LL:IconCache", "Load drawable from asset (" + path + ") failed", e);
            return null;
        }
    }
}
