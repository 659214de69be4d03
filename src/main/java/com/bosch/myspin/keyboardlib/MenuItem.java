package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

/**
 * Entry of the main menu. An item opens either an Intent or a Fragment and returns null from the
 * one it does not use.
 */
public interface MenuItem {
    /**
     * Returns true if a badge SHOULD be shown at the App.
     */
    boolean hasBadge(Context context);

    /**
     * Creates an Intent for this item.
     * @param context a context
     * @return the intent or null if this App has no Intent
     */
    Intent createIntent(final Context context);

    /**
     * Returns the Title of this App for the Main Menu list.
     * @param context a context
     * @return the title of the app
     */
    String getTitle(final Context context);

    /**
     * @return the ID of this item
     */
    int getMenuId();

    /**
     * Creates an instance of the fragment which is associated with this Menu Item.
     * @param context a context
     * @return an instance of the associated fragment or null if this App has no fragment
     */
    Fragment createFragment(Context context);

    /**
     * Returns the icon image to be displayed in the main menu.
     * @param context a context
     */
    Drawable getIcon(Context context);
}
