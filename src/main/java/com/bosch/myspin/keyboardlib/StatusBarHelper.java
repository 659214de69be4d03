/*
 * Samples the colour at the middle of the top edge of the page by drawing the content frame into a
 * one-pixel-high bitmap. The overlay's background always takes that colour. The window's status
 * bar takes it on Lollipop and later, when the frame's context leads to an Activity and the colour
 * is not 0. update must be called again whenever the page changes; nothing here tracks it.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

/**
 * Keeps the status bar in the colour of the top of the shown page, and the overlay (faded in
 * while the menu opens) in the same colour.
 */
public class StatusBarHelper {

    private final View contentFrame;
    private final ImageView overlay;

    /**
     * @param contentFrame the view that shows the pages
     * @param overlay      the overlay above the status bar area
     */
    public StatusBarHelper(final View contentFrame, final ImageView overlay) {
        this.contentFrame = contentFrame;
        this.overlay = overlay;
    }

    /**
     * Takes the colour of the page's top edge for the status bar and the overlay.
     */
    public void update() {
        // Before layout the frame has no size, and a bitmap of zero width or height cannot be
        // created.
        if (contentFrame.getWidth() == 0 || contentFrame.getHeight() == 0) {
            return;
        }
        // The bitmap is one row high, so drawing into it keeps only the topmost row of pixels.
        final Bitmap topRow = Bitmap.createBitmap(contentFrame.getWidth(), 1, Bitmap.Config.ARGB_8888);
        contentFrame.draw(new Canvas(topRow));
        // Example: a frame 1080 wide is sampled at x 540.
        final int color = topRow.getPixel(contentFrame.getWidth() / 2, 0);
        // The bitmap is only needed for this one pixel, so its memory is freed at once.
        topRow.recycle();
        overlay.setBackgroundColor(color);
        final Activity activity = findActivity(contentFrame.getContext());
        // setStatusBarColor exists only from Lollipop. A colour of 0 is fully transparent and
        // leaves the status bar as it was, though the overlay still takes it.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && color != 0) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps the chain of wrapped contexts until an Activity is found; any context that is
        // not a wrapper ends the search with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
