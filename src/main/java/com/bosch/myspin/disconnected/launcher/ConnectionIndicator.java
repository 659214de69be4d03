/*
 * Keeps one TextView banner at the bottom of an activity's content frame and sets its text and
 * visibility from two flags. setConnected and showCompatibilityError set the flags, then both call
 * update, which picks the message. Once set, the compatibility error is never cleared and always
 * wins over the connected message. The banner is attached lazily through a post to the main
 * looper, and pause only hides it until the next flag change.
 */
package com.bosch.myspin.disconnected.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.myspin.disconnected.R;

/**
 * Banner at the bottom of the main screen: shows that the vehicle is connected, or that the app
 * is too old for the online services.
 */
public class ConnectionIndicator {

    private final Activity activity;
    private final TextView banner;
    private boolean connected;
    private boolean compatibilityError;
    /**
     * This runs as a posted message rather than directly. The parent check makes repeated posts
     * harmless, since update may queue several before the first one runs.
     */
    private final Runnable addBanner = new Runnable() {
        @Override
        public void run() {
            if (banner.getParent() == null) {
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
        }
    };

    /**
     * @param activity the activity whose content gets the banner
     */
    public ConnectionIndicator(final Activity activity) {
        this.activity = activity;
        banner = new TextView(activity);
        // Converts 8 dp to pixels. At density 2.0 this gives 16 px per side. At 1.33 the product
        // 10.64 is cut to 10 by the int cast.
        final int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        banner.setPadding(padding, padding, padding, padding);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundResource(R.color.secondary);
        banner.setTextColor(0xFFFFFFFF);
        // The banner stays hidden until update picks a message.
        banner.setVisibility(View.GONE);
    }

    /**
     * @param connected true while the vehicle is connected
     */
    public void setConnected(final boolean connected) {
        this.connected = connected;
        update();
    }

    /**
     * Shows that the app's version is not supported by the online services.
     */
    public void showCompatibilityError() {
        compatibilityError = true;
        update();
    }

    /**
     * Hides the banner while the activity is paused; the next state change shows it again.
     */
    public void pause() {
        banner.setVisibility(View.GONE);
    }

    private void update() {
        // Added on first use, after the running message: the state may be told from the
        // activity's onCreate before its content exists, and looking the content up then would
        // install it before the activity's requestWindowFeature.
        if (banner.getParent() == null) {
            new Handler(Looper.getMainLooper()).post(addBanner);
        }
        // The compatibility error is checked first, then the connected state. With neither flag
        // set, the banner is hidden.
        if (compatibilityError) {
            banner.setText(R.string.connectionIndicatorCompatibility);
            banner.setVisibility(View.VISIBLE);
        } else if (connected) {
            banner.setText(R.string.connectionIndicatorConnected);
            banner.setVisibility(View.VISIBLE);
        } else {
            banner.setVisibility(View.GONE);
        }
    }
}
