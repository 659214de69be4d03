/*
 * Package-private base for the setup pages. On attach, it picks up the hosting activity as a
 * SetupListener. It also builds a simple vertical title-and-text layout in code, which subclasses
 * return from onCreateView.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the setup pages: knows the wizard and builds the page's title and text.
 */
abstract class SetupPageFragment extends Fragment {

    /**
     * Stays null when the host does not implement SetupListener, so callers need to check it
     * before use.
     */
    protected SetupListener setupListener;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof SetupListener) {
            setupListener = (SetupListener) context;
        }
    }

    /**
     * @return a vertical page below the wizard's step crumbs, with the given title and text
     */
    protected LinearLayout createPage(final int titleRes, final int textRes) {
        final Context context = getContext();
        // Converts 16 dp to pixels, truncated: at density 3.0 this gives 48 px.
        final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        final LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        // The top padding is three times the base and the bottom four times, which is 48 dp and 64
        // dp at any density.
        page.setPadding(padding, 3 * padding, padding, 4 * padding);
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final TextView title = new TextView(context);
        title.setTextSize(24);
        title.setText(titleRes);
        page.addView(title);
        // A text resource of 0 gives a page with a title only.
        if (textRes != 0) {
            final TextView text = new TextView(context);
            text.setPadding(0, padding, 0, padding);
            text.setText(textRes);
            page.addView(text);
        }
        return page;
    }
}
