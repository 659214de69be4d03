package com.bosch.myspin.keyboardlib;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Sizes of the car screen layouts, in pixels, derived from the display. The screen height (the
 * short side) is split into 6 units and into {@link #getMaxCards()} cards.
 */
public final class DisplayUtils {

    private static final int UNITS_PER_HEIGHT = 6;
    private static final int MAX_CARDS = 7;

    private DisplayUtils() {
    }

    private static DisplayMetrics getMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    private static float getHeight() {
        DisplayMetrics metrics = getMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Returns the ratio of the long to the short side of the screen.
     */
    public static float getAspectRatio() {
        DisplayMetrics metrics = getMetrics();
        return (float) Math.max(metrics.widthPixels, metrics.heightPixels) / getHeight();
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
        return getHeight() / MAX_CARDS;
    }

    /**
     * Returns the height of one screen unit, a sixth of the screen height.
     */
    public static float getUnitSize() {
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
