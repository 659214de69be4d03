/*
 * Derives all car screen dimensions from one size: the SDK layout size when present, else the
 * system display. Every getter recomputes from that size, so results follow a layout change
 * without any caching. Sizes fall into two families: unit-based ones are the short side over 6 and
 * card-based ones are the short side over 7.
 */
package com.bosch.myspin.keyboardlib;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.bosch.myspin.serversdk.SdkInfo;

/**
 * Sizes of the car screen layouts, in pixels, derived from the car screen as laid out while a head
 * unit is connected, else from the display. The screen height (the short side) is split into 6
 * units and into {@link #getMaxCards()} cards.
 */
public final class DisplayUtils {

    private static final int UNITS_PER_HEIGHT = 6;
    private static final int MAX_CARDS = 7;

    private DisplayUtils() {
    }

    /**
     * A null layout size means no layout is available, and the raw display metrics of the system
     * resources are used instead.
     */
    private static Point getSize() {
        Point size = SdkInfo.getInstance().getLayoutSize();
        if (size != null) {
            return size;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    private static float getHeight() {
        Point size = getSize();
        // The short side counts as height whatever the orientation, e.g. 1280x480 and 480x1280
        // both give 480.
        return Math.min(size.x, size.y);
    }

    /**
     * Returns the ratio of the long to the short side of the screen.
     */
    public static float getAspectRatio() {
        Point size = getSize();
        // Example: 1280x480 gives 1280 / 480 ≈ 2.67.
        return (float) Math.max(size.x, size.y) / getHeight();
    }

    /**
     * Returns the number of cards (list rows) that fill the screen height.
     */
    public static int getMaxCards() {
        return MAX_CARDS;
    }

    /**
     * Returns the height of one card, a list row of the car screens.
     */
    public static float getCardSize() {
        // With a 480-pixel short side a card is 480 / 7 ≈ 68.6 pixels; the float result is not
        // rounded.
        return getHeight() / MAX_CARDS;
    }

    /**
     * Returns the height of one screen unit, a sixth of the screen height.
     */
    public static float getUnitSize() {
        // With a 480-pixel short side a unit is 480 / 6 = 80 pixels.
        return getHeight() / UNITS_PER_HEIGHT;
    }

    /**
     * Returns the number of units the screen height is split into.
     */
    public static int getUnitCount() {
        return UNITS_PER_HEIGHT;
    }

    /**
     * Returns the scale of the car screen: the size of one unit.
     */
    public static float getScaleFactor() {
        return getUnitSize();
    }

    /**
     * Returns the row height of the lists.
     */
    public static float getScale() {
        return getCardSize();
    }

    /**
     * The icon, tile and button sizes below all equal one unit, while the item, row and button
     * heights equal one card.
     */
    public static float getIconUnitSize() {
        return getUnitSize();
    }

    public static float getIconSize() {
        return getUnitSize();
    }

    public static float getTileSize() {
        return getUnitSize();
    }

    public static float getButtonSize() {
        return getUnitSize();
    }

    public static float getControlButtonSize() {
        return getUnitSize();
    }

    public static float getItemHeight() {
        return getCardSize();
    }

    public static float getRowHeight() {
        return getCardSize();
    }

    public static float getButtonHeight() {
        return getCardSize();
    }
}
