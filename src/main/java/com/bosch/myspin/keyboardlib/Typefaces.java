/*
 * Keeps one typeface per font resource id in a process-wide map and loads it through
 * ResourcesCompat on the first request. The static lock makes concurrent first requests load only
 * once, and the context matters only for that first load.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.SparseArray;

/**
 * Loads the fonts of the app from their font resources and keeps them for reuse.
 */
public final class Typefaces {

    private static final SparseArray<Typeface> CACHE = new SparseArray<>();

    private Typefaces() {
    }

    /**
     * Returns the typeface of the font resource.
     */
    public static synchronized Typeface getTypeface(Context context, int fontRes) {
        Typeface typeface = CACHE.get(fontRes);
        // A font that loads as null is stored as null and reads as a miss, so it is looked up
        // again on every call.
        if (typeface == null) {
            typeface = ResourcesCompat.getFont(context, fontRes);
            CACHE.put(fontRes, typeface);
        }
        return typeface;
    }
}
