/*
 * Reads two theme attributes from a style and applies them to the activity's window: the
 * background drawable, and from Android 5.0 on the status bar colour. The style is looked up again
 * on every call, so the call can be repeated whenever the page's style changes.
 */
package com.bosch.myspin.disconnected.common;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Applies a style's window background and status bar colour to an activity's window, also while
 * the activity is shown (e.g. per setup page).
 */
public final class ActivityStyler {

    /**
     * The order matters: apply reads index 0 as the background drawable and index 1 as the status
     * bar colour.
     */
    private static final int[] ATTRS = {android.R.attr.windowBackground, android.R.attr.colorPrimaryDark};

    private ActivityStyler() {
    }

    /**
     * @param activity the activity to style
     * @param styleRes the style to apply
     */
    public static void apply(final Activity activity, final int styleRes) {
        final TypedArray attributes = activity.obtainStyledAttributes(styleRes, ATTRS);
        try {
            final Drawable background = attributes.getDrawable(0);
            if (background != null) {
                activity.getWindow().setBackgroundDrawable(background);
            }
            // hasValue keeps a style without a dark primary colour from painting the bar with the
            // fallback 0, which is fully transparent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && attributes.hasValue(1)) {
                activity.getWindow().setStatusBarColor(attributes.getColor(1, 0));
            }
        } finally {
            attributes.recycle();
        }
    }
}
