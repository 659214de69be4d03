/*
 * A main menu entry that opens a configured URL. createIntent wraps the url in an ACTION_VIEW
 * intent, and the entry has no fragment, icon or badge. MainMenuAdapter creates one entry for each
 * label and url pair from resources and orders the entries by label.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;

class LinkMenuItem implements MenuItem {

    private String label;
    private String url;

    LinkMenuItem(String label, String url) {
        this.label = label;
        this.url = url;
    }

    @Override
    public boolean hasBadge(final Context context) {
        return false;
    }

    @Override
    public Intent createIntent(final Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(this.url));
        return intent;
    }

    @Override
    public String getTitle(final Context context) {
        // The label is also the sort key: MainMenuAdapter finds its index in the configured label
        // array.
        return label;
    }

    @Override
    public int getMenuId() {
        return 48877;
    }

    @Override
    public Fragment createFragment(final Context context) {
        return null;
    }

    @Override
    public Drawable getIcon(final Context context) {
        return null;
    }
}
