/*
 * Builds a padded text view once in the constructor; show then attaches it to the given root and
 * posts its removal after the chosen duration.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A short notice shown at the bottom of a page's root view, like a toast, for a toast duration.
 */
public class NotificationBar {

    private static final long SHORT_MILLIS = 2000;
    private static final long LONG_MILLIS = 3500;

    private final ViewGroup root;
    private final TextView bar;
    private final long durationMillis;

    /**
     * @param duration {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
     */
    public NotificationBar(final Activity activity, final ViewGroup root, final String text, final int duration) {
        this.root = root;
        // Only LENGTH_LONG gives 3500 ms; any other value, valid or not, gives 2000 ms.
        durationMillis = duration == Toast.LENGTH_LONG ? LONG_MILLIS : SHORT_MILLIS;
        bar = new TextView(activity);
        // Converts 12 density-independent pixels to pixels, e.g. 24 px at density 2.0; the cast
        // truncates.
        final int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        bar.setPadding(padding, padding, padding, padding);
        bar.setBackgroundColor(0xE0323232);
        bar.setTextColor(0xFFFFFFFF);
        bar.setText(text);
    }

    /**
     * Shows the notice; it goes away by itself.
     */
    public void show() {
        if (root instanceof FrameLayout) {
            root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        } else {
            // A root that is not a FrameLayout uses its default layout params, so bottom placement
            // is not applied.
            root.addView(bar);
        }
        // The removal runs on the view's UI thread; a view can have only one parent, so calling
        // show again before the removal throws.
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                root.removeView(bar);
            }
        }, durationMillis);
    }
}
