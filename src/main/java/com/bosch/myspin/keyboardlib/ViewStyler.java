/*
 * Sets view backgrounds from resources and uses AppResources.Colors.BACKGROUND when no id is
 * given. applyStyle sets a drawable, so a color id also works because it resolves to a color
 * drawable; applyBackground sets a plain color and needs a color resource. Each call replaces the
 * previous background.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * Gives the views of the car screens their backgrounds.
 */
public final class ViewStyler {

    private ViewStyler() {
    }

    /**
     * Gives the view the default background.
     */
    public static void applyStyle(Context context, View view) {
        applyStyle(context, view, AppResources.Colors.BACKGROUND);
    }

    /**
     * Gives the view the background of a drawable or color resource.
     */
    public static void applyStyle(Context context, View view, int backgroundRes) {
        view.setBackground(ContextCompat.getDrawable(context, backgroundRes));
    }

    /**
     * Gives the view the default background color.
     */
    public static void applyBackground(Context context, View view) {
        applyBackground(context, view, AppResources.Colors.BACKGROUND);
    }

    /**
     * Gives the view the background color of a color resource.
     */
    public static void applyBackground(Context context, View view, int colorRes) {
        view.setBackgroundColor(ContextCompat.getColor(context, colorRes));
    }
}
