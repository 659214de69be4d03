/*
 * Builds the Apps page of the main menu as a vertical layout: a header tied to the navigation
 * host, with a container below it that hosts a VehicleLayoutFragment as a child. When that child
 * attaches, this fragment registers itself as the child's apps list listener and page listener. As
 * a menu item it supplies a title, an icon and itself as the fragment, and it has no badge, intent
 * or launcher action. A settled flag, reset by init and set by setSettled, decides whether refresh
 * updates the status bar.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.MainPageHeaderView;
import com.bosch.myspin.disconnected.launcher.mainmenu.apps.appslist.AppsListListener;
import com.bosch.myspin.disconnected.launcher.mainmenu.apps.vehiclelayout.PageListener;
import com.bosch.myspin.disconnected.launcher.mainmenu.apps.vehiclelayout.VehicleLayoutFragment;

/**
 * Main menu page "Apps": the order of the apps on the vehicle display (vehicle layout).
 */
public class AppsFragment extends LauncherBaseFragment implements MenuItem, AppsListListener, PageListener {

    /**
     * Starts true, so refresh can update the status bar before setSettled has ever been called.
     */
    private boolean settled = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        final MainPageHeaderView header = new MainPageHeaderView(getContext(), null);
        header.setNavigationHost(navigationHost);
        page.addView(header);
        final FrameLayout layoutContainer = new FrameLayout(getContext());
        layoutContainer.setId(R.id.appsContainer);
        // Height 0 with weight 1 lets the container fill all the space left below the header.
        page.addView(layoutContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // The child is added only when the container holds none yet, so recreating the view after
        // the child fragment manager has restored the child does not add a second one.
        if (getChildFragmentManager().findFragmentById(R.id.appsContainer) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.appsContainer, new VehicleLayoutFragment()).commit();
        }
        return page;
    }

    @Override
    public void onAttachFragment(final Fragment childFragment) {
        // Runs for every child that attaches, including one restored by the framework, so the
        // listeners are set even when onCreateView skipped adding the child.
        super.onAttachFragment(childFragment);
        if (childFragment instanceof VehicleLayoutFragment) {
            ((VehicleLayoutFragment) childFragment).setAppsListListener(this);
            ((VehicleLayoutFragment) childFragment).setPageListener(this);
        }
    }

    /**
     * @param listener receiver of menu updates
     * @param context  a context
     */
    public void init(final MenuUpdateNotifier.Listener listener, final Context context) {
        // Neither the listener nor the context is kept; the only effect is that settled is reset
        // to true.
        settled = true;
    }

    /**
     * @return the deep link action of the page, null as it has none
     */
    public String getLauncherAction() {
        return null;
    }

    @Override
    public void setSettled(final boolean settled) {
        this.settled = settled;
    }

    /**
     * The page has no list of its own, so it is always in its normal state.
     */
    @Override
    public State getState() {
        return State.NORMALIZED;
    }

    @Override
    public void refresh() {
        // The status bar is updated only while settled and once a navigation host is set;
        // otherwise refresh does nothing.
        if (settled && navigationHost != null) {
            navigationHost.updateStatusBar();
        }
    }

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
        return context.getString(R.string.appsTitle);
    }

    @Override
    public int getMenuId() {
        return 47806;
    }

    @Override
    public Fragment createFragment(final Context context) {
        // Returns this instance rather than a new fragment, so every call yields the same fragment
        // object.
        return this;
    }

    @Override
    public Drawable getIcon(final Context context) {
        return ContextCompat.getDrawable(context, R.drawable.empty_app_slot);
    }
}
