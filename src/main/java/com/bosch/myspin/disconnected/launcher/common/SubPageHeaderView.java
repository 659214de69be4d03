/*
 * A horizontal bar with a borderless back button followed by a title. A button click calls
 * navigateBack on the NavigationHost set on the view, which by default closes the top sub page.
 * The title starts empty and is filled through setTitle.
 */
package com.bosch.myspin.disconnected.launcher.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.myspin.disconnected.R;

/**
 * Header of a sub page: a back button that goes back one step, and the page title.
 */
public class SubPageHeaderView extends LinearLayout implements View.OnClickListener {

    private final TextView titleView;
    private NavigationHost navigationHost;

    public SubPageHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        final ImageButton backButton = new ImageButton(context);
        backButton.setImageResource(R.drawable.back_icon);
        // A transparent background, so only the back icon is drawn.
        backButton.setBackgroundColor(0);
        backButton.setOnClickListener(this);
        addView(backButton);
        titleView = new TextView(context);
        // The value is read as scaled pixels, so the title follows the user's font size setting.
        titleView.setTextSize(20);
        addView(titleView);
    }

    /**
     * @param navigationHost the host that goes back on the back button
     */
    public void setNavigationHost(final NavigationHost navigationHost) {
        this.navigationHost = navigationHost;
    }

    public void setTitle(final String title) {
        titleView.setText(title);
    }

    @Override
    public void onClick(final View v) {
        // A click before setNavigationHost is called is ignored, so the header can be shown before
        // a host is set.
        if (navigationHost != null) {
            navigationHost.navigateBack();
        }
    }
}
