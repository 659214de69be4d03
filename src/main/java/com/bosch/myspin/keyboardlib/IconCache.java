package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bosch.myspin.launcherlib.internal.WhitelistEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
     * Gives the file of an icon in the whitelist icon cache, where the mySPIN service reads the
     * icons it sends to the head unit: a downloaded icon is its own file, any other icon (bundled
     * or the launcher's) is written there as PNG under the given name.
     * @param packageContext required to find the files folder
     * @param iconPath path the icon was loaded from, may be null
     * @param icon the loaded icon, may be null
     * @param name file name for an icon that is not downloaded
     * @param iconProvider WhitelistEntry defining App
     * @return path of the icon file; the file is missing if there is no icon or writing failed
     */
    public String getIconFile(Context packageContext, String iconPath, Drawable icon, String name,
            WhitelistEntry iconProvider) {
        if (iconPath != null && iconPath.startsWith("file://")) {
            return iconPath.replace("file://", "");
        }
        File iconFile = new File(packageContext.getFilesDir(), iconProvider.getIconsPath() + name);
        if (icon != null && (iconFile.getParentFile().isDirectory() || iconFile.getParentFile().mkdirs())) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1),
                    Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            // The drawable is shared with the screens, so its bounds are given back after drawing.
            Rect bounds = icon.copyBounds();
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
            icon.setBounds(bounds);
            try (OutputStream out = new FileOutputStream(iconFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e("MS-LL:IconCache", "Write icon (" + iconFile + ") failed", e);
            }
        }
        return iconFile.getAbsolutePath();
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
