/*
 * A horizontal bar holding one borderless menu button. The view listens to its own button and
 * forwards clicks to the NavigationHost set on it. By default, that host's openDrawer does
 * nothing.
 */
package com.bosch.myspin.disconnected.launcher.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bosch.myspin.disconnected.R;

/**
 * Header of a main page: a menu button that opens the main menu.
 */
public class MainPageHeaderView extends LinearLayout implements View.OnClickListener {

    private NavigationHost navigationHost;

    public MainPageHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        final ImageButton menuButton = new ImageButton(context);
        menuButton.setImageResource(R.drawable.menu_icon);
        // Colour 0 is fully transparent. It removes the button's default background, so only the
        // icon is drawn.
        menuButton.setBackgroundColor(0);
        menuButton.setOnClickListener(this);
        addView(menuButton);
    }

    /**
     * @param navigationHost the host whose menu the button opens
     */
    public void setNavigationHost(final NavigationHost navigationHost) {
        this.navigationHost = navigationHost;
    }

    @Override
    public void onClick(final View v) {
        // A click before setNavigationHost is called is ignored.
        if (navigationHost != null) {
            navigationHost.openDrawer();
        }
    }
}
