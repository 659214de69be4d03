/*
 * Serves as both the menu entry and its page: it reports a fixed id, title and icon from
 * resources, no badge and no intent, and returns itself as the fragment.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.bosch.myspin.disconnected.R;

/**
 * Optional main menu page (switched on by the configuration): the information page with all
 * documents of the app.
 */
public class OptionalMenuFragment extends InformationFragment implements MenuItem {

    @Override
    public boolean hasBadge(final Context context) {
        return false;
    }

    @Override
    public Intent createIntent(final Context context) {
        return null;
    }

    @Override
    public String getTitle(final Context context) {
        return context.getString(R.string.optionalMenuTitle);
    }

    @Override
    public int getMenuId() {
        return 47806;
    }

    @Override
    public Fragment createFragment(final Context context) {
        // The same instance is returned on every call, so the page is never recreated per use.
        return this;
    }

    @Override
    public Drawable getIcon(final Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_guide);
    }
}
