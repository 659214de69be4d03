package com.bosch.myspin.disconnected.launcher.guide.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.common.ActivityStyler;
import com.bosch.myspin.disconnected.launcher.DisconnectedMySpinServiceControlActivity;
import com.bosch.myspin.disconnected.launcher.RegionWhitelistManager;
import com.bosch.myspin.disconnected.launcher.guide.BreadCrumb;
import com.bosch.myspin.disconnected.launcher.guide.NavigationBar;
import com.bosch.myspin.keyboardlib.AppConfig;
import com.bosch.myspin.keyboardlib.MySpinDialog;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.Region;

/**
 * The activity showing the initial setup wizard to the user.
 */
public final class InitialSetupActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener, BreadCrumb.BreadCrumbListener,
        NavigationBar.NavigationListener, SetupListener {

    /**
     * Our pager adapter implementation holding only those pages allowed at current step.
     */
    private final class SetupPagerAdapter extends FragmentPagerAdapter {

        /**
         * Constructor.
         *
         * @param fm The fragment manager
         */
        SetupPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 4 are intro, three steps and finish. Any other position gives null.
            switch (position) {
            case 0:
                return new IntroFragment();
            case 1:
                return new StepOneFragment();
            case 2:
                return new StepTwoFragment();
            case 3:
                return new StepThreeFragment();
            case 4:
                return new FinishFragment();
            default:
                return null;
            }
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The fields hold whatever object this method returns, so later onRegionChanged calls
            // reach the instance handed back here.
            Object old = super.instantiateItem(container, position);

            // remember the fragments of step two and three to trigger updates later
            switch (position) {
            case 2:
                stepTwoFragment = (StepTwoFragment) old;
                break;
            case 3:
                stepThreeFragment = (StepThreeFragment) old;
                break;
            default:
                break;
            }

            return old;
        }

        @Override
        public int getItemPosition(final Object object) {
            // fragments lying beyond the allowed page are removed from the pager
            if (isFragmentAllowed(object)) {
                return FragmentPagerAdapter.POSITION_NONE;
            }
            return FragmentPagerAdapter.POSITION_UNCHANGED;
        }

        /**
         * Determines whether a fragment lies beyond the allowed page and therefore has to be removed.
         * 1 -> step two, step three and finish fragments
         * 2 -> step three and finish fragments
         * any other value -> none
         *
         * @param object The object to look for
         * @return true if the fragment has to be removed
         */
        private boolean isFragmentAllowed(final Object object) {
            boolean allowed = false;

            if (allowedPage == 1 || allowedPage == 2) {
                if (allowedPage == 1) {
                    allowed |= object instanceof StepTwoFragment;
                }
                allowed |= object instanceof StepThreeFragment;
                allowed |= object instanceof FinishFragment;
            }

            return allowed;
        }

        @Override
        public int getCount() {
            // expose only the pages up to the allowed one
            if (allowedPage != -1) {
                // For example, allowedPage 2 gives 3 pages (intro, step one, step two), while -1
                // gives all 5.
                return allowedPage + 1;
            }
            return 5;
        }
    }

    /** The view pager. */
    private ViewPager pager;

    /** The pager adapter. */
    private PagerAdapter pagerAdapter;

    /** The current page. */
    private int currentPage;

    /** The allowed page. */
    private int allowedPage = 1;

    /** The four crumbs defining the inner step indicator. */
    private BreadCrumb[] breadCrumbs;

    /** The step two fragment. */
    private StepTwoFragment stepTwoFragment;

    /** The step three fragment. */
    private StepThreeFragment stepThreeFragment;

    /** The region. */
    private Region region;

    /** The exit dialog. */
    private MySpinDialog exitDialog;

    /** The dialog shown. */
    private boolean dialogShown;

    /** The navigation bar. */
    private NavigationBar navigationBar;

    /** The overlay view. */
    private ViewGroup overlayView;

    /** The bottom overlay. */
    private View bottomOverlay;

    /** Whether the layout direction is right to left. */
    private boolean rtlLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Passing null skips restoring saved state from the bundle, so the pages come fresh from
        // the new adapter. Only the region is restored by hand, below.
        super.onCreate(null);
        setContentView(ResourceIds.LayoutRes.activityInitialSetup);
        pager = (ViewPager) findViewById(ResourceIds.IdRes.setupPager);
        pagerAdapter = new SetupPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(this);
        // With 5 pages, a limit of 4 keeps every created page alive, so the stored step fragments
        // stay attached.
        pager.setOffscreenPageLimit(4);
        pager.setPageMargin((int) getResources().getDimension(ResourceIds.DimenRes.setupPageMargin));
        overlayView = (ViewGroup) findViewById(ResourceIds.IdRes.setupOverlay);
        // These start in the state that page 0 at rest leaves them in (see the scroll handler
        // below).
        overlayView.setVisibility(View.INVISIBLE);
        bottomOverlay = findViewById(ResourceIds.IdRes.setupBottomOverlay);
        bottomOverlay.setVisibility(View.VISIBLE);

        breadCrumbs = new BreadCrumb[4];
        // breadCrumbs[i] stands for step i + 1, so page p maps to breadCrumbs[p - 1].
        breadCrumbs[0] = (BreadCrumb) findViewById(ResourceIds.IdRes.breadCrumbStepOne);
        breadCrumbs[1] = (BreadCrumb) findViewById(ResourceIds.IdRes.breadCrumbStepTwo);
        breadCrumbs[2] = (BreadCrumb) findViewById(ResourceIds.IdRes.breadCrumbStepThree);
        breadCrumbs[3] = (BreadCrumb) findViewById(ResourceIds.IdRes.breadCrumbStepFour);
        for (BreadCrumb breadCrumb : breadCrumbs) {
            breadCrumb.setListener(this);
        }
        navigationBar = (NavigationBar) findViewById(ResourceIds.IdRes.setupNavigationBar);
        navigationBar.setListener(this);

        // apply the style of the first page
        ActivityStyler.apply(this, ResourceIds.StyleRes.introPageStyle);

        if (savedInstanceState != null) {
            Region savedRegion = savedInstanceState.getParcelable("REGION");
            if (savedRegion != null) {
                // This goes through onRegionSelected so the whitelist, allowedPage 2 and the
                // navigation bar are reapplied. The step fragment fields are still null at this
                // point.
                onRegionSelected(savedRegion);
            }
        }

        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // The overlay translations in the scroll handler use mirrored signs to match this
            // flip.
            pager.setRotationY(180f); // flip view pager to show items right to left for RTL languages
            rtlLayout = true;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // launchAfterSetup reads its extras from getIntent(), so the latest intent must replace
        // the old one.
        setIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // custom logic required with regard to fragment restoration
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The region may be null; onCreate then skips restoring it.
        outState.putParcelable("REGION", region);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int offsetPixels) {
        // While page 0 is the left page of a scroll, the overlay slides in from one screen width
        // plus the margin away. For example, with width 1080, margin 20 and offsetPixels 540, LTR
        // gives 1080 + 20 - 540 = 560.
        if (position == 0) {
            overlayView.setVisibility(View.VISIBLE);
            bottomOverlay.setVisibility(View.VISIBLE);

            if (rtlLayout) {
                overlayView.setTranslationX(
                        -pager.getPageMargin() - getWindow().getDecorView().getWidth() + offsetPixels);
                bottomOverlay.setTranslationX(offsetPixels);
            } else {
                overlayView.setTranslationX(
                        pager.getPageMargin() + getWindow().getDecorView().getWidth() - offsetPixels);
                bottomOverlay.setTranslationX(0 - offsetPixels);
            }
        }

        // At rest both overlays snap back to 0. The overlay stays visible only away from page 0,
        // and the bottom overlay only on page 0.
        if (offsetPixels == 0) {
            overlayView.setTranslationX(0f);
            bottomOverlay.setTranslationX(0f);

            if (position == 0) {
                overlayView.setVisibility(View.INVISIBLE);
            } else {
                bottomOverlay.setVisibility(View.INVISIBLE);
            }

        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // not required
    }

    @Override
    public void onPageSelected(final int position) {
        updateBreadCrumbs(position, false);
        // updateNavigation reads currentPage, so the assignment must come first.
        currentPage = position;
        updateNavigation();

        if (position == 0) {
            ActivityStyler.apply(this, ResourceIds.StyleRes.introPageStyle);
        } else {
            ActivityStyler.apply(this, ResourceIds.StyleRes.setupPageStyle);
        }
    }

    /**
     * Using the ID of the bread crumbs to determine the target page.
     *
     * @param breadCrumb touched crumb
     */
    @Override
    public void onCrumbClicked(final BreadCrumb breadCrumb) {
        int targetPage;
        int id = breadCrumb.getId();

        if (id == ResourceIds.IdRes.breadCrumbStepOne) {
            targetPage = 1;
        } else if (id == ResourceIds.IdRes.breadCrumbStepTwo) {
            targetPage = 2;
        } else if (id == ResourceIds.IdRes.breadCrumbStepThree) {
            targetPage = 3;
        } else if (id == ResourceIds.IdRes.breadCrumbStepFour) {
            targetPage = 4;
        } else {
            // Unknown ids give -1 and the click is ignored. Clicking the crumb of the current page
            // also does nothing.
            targetPage = -1;
        }

        if (targetPage != -1) {
            if (targetPage < currentPage) {
                pager.setCurrentItem(targetPage, true); // we can go backwards at all times
            }

            if (targetPage > currentPage) {
                // An allowedPage of -1 means there is no forward limit.
                if (allowedPage == -1 || targetPage <= allowedPage) {
                    pager.setCurrentItem(targetPage, true); // we accept forward actions only if allowed
                }
            }
        }
    }

    /**
     * We override back press to navigate backwards.
     */
    @Override
    public void onBackPressed() {
        // Back steps through the pages and leaves only from the intro.
        onBackClicked();
    }

    @Override
    public void onBackClicked() {
        if (currentPage > 0) {
            pager.setCurrentItem(currentPage - 1, true);
        } else {
            // We are at very beginning of setup, and pressing back should exit the app
            finish();
        }
    }

    @Override
    public void onNextClicked() {
        // On the finish page, next completes the setup instead of paging.
        if (currentPage == 4) {
            finishSetup(AppSettings.getInstance(this).isVehicleModeOn());
            return;
        }

        // Next is blocked on the last allowed page. Only step three can pass it, either through
        // the keyboard dialog or by opening all pages.
        if (currentPage == allowedPage || currentPage >= 4 || currentPage < 0) {
            if (currentPage == 3) {
                if (AppConfig.getInstance().isKeyboardEnabled() && !stepThreeFragment.isKeyboardSelected()
                        && !dialogShown) {
                    if (exitDialog == null || !exitDialog.isShowing()) {
                        showExitDialog();
                        dialogShown = true;
                    }
                } else {
                    resetPages(-1); // allow all pages when proceeding from 3 -> 4
                    pager.setCurrentItem(currentPage + 1, true);
                }
            }
        } else {
            pager.setCurrentItem(currentPage + 1, true);
        }
    }

    /**
     * Starts the activity to follow the setup and finishes this one.
     *
     * @param isVehicleMode true if we are in vehicle mode
     */
    private void launchAfterSetup(final boolean isVehicleMode) {
        Intent newIntent;

        // first we evaluate where to lead the user
        if (getIntent() == null || getIntent().getExtras() == null) {
            newIntent = new Intent(this, DisconnectedMySpinServiceControlActivity.class);
        } else {
            Parcelable intentToStart = getIntent()
                    .getExtras()
                    .getParcelable("com.bosch.myspin.INTENT_EXTRA_INTENT_TO_START_AFTER_SETUP");
            // Only an intent aimed at DisconnectedMySpinServiceControlActivity is started.
            // Anything else just finishes this activity.
            if (intentToStart instanceof Intent) {
                if (DisconnectedMySpinServiceControlActivity.class.getName().equals(
                        ((Intent)intentToStart).getComponent().getClassName())) {
                    newIntent = (Intent)intentToStart;
                } else {
                    finish();
                    return;
                }

            } else {
                finish();
                return;
            }

            // The vehicle-mode extra is added only to an intent taken from the extras.
            newIntent.putExtra("com.bosch.myspin.INTENT_EXTRA_LAUNCH_IN_VEHICLE_MODE", isVehicleMode);
        }

        // launch
        startActivity(newIntent);
        finish();
    }

    /**
     * Determines the pages the user may reach depending on the permission result.
     *
     * @param permissionResult result
     */
    @Override
    public void onPermissionResult(final boolean permissionResult) {
        // && binds tighter, so this reads (denied and allowedPage >= 3) or allowedPage == -1. In
        // the second case the page limit returns to 2 whatever the result.
        if (!permissionResult && allowedPage >= 3 || allowedPage == -1) {
            resetPages(2);
            // Together these two calls leave the crumbs of steps one and two active, with only
            // step two highlighted.
            updateBreadCrumbs(1, true);
            updateBreadCrumbs(2, false);
        } else if (isRegionReady() && !dialogShown) {
            // This holds the user at step three so the keyboard dialog can still be offered there.
            resetPages(3);
        } else {
            resetPages(-1); // allow all pages
        }

        updateNavigation();
    }

    /**
     * Called when the user dismissed the dialog. All pages will be allowed afterwards.
     *
     * @param yesClicked true if the user accepted the dialog
     */
    @Override
    public void onDialogDismissed(final boolean yesClicked) {
        dialogShown = true; // save that the user was given the dialog at least once
        resetPages(-1); // allow all pages
    }

    /**
     * Sets the region selected by the user.
     *
     * @param selectedRegion The region to set, may be null
     */
    @Override
    public void onRegionSelected(final Region selectedRegion) {
        region = selectedRegion;
        // The whitelist is updated even when the region is null.
        RegionWhitelistManager.getInstance().setRegion(region, this);

        if (region != null) {
            if (stepTwoFragment != null && stepTwoFragment.isAdded()) {
                // Clearing all crumbs and activating step one closes any crumbs beyond it.
                updateBreadCrumbs(1, true); // immediately update pages and corresponding crumbs
                stepTwoFragment.onRegionChanged();
            }
            if (stepThreeFragment != null && stepThreeFragment.isAdded()) {
                stepThreeFragment.onRegionChanged();
            }
            // Only a non-null region opens step two.
            resetPages(2);
        }
        updateNavigation();
    }

    /**
     * Will be called to retrieve the current region.
     *
     * @return region selected by the user
     */
    @Override
    public Region getRegion() {
        return region;
    }

    /**
     * Will check region and keyboard state before deciding.
     *
     * @return true if no region is selected yet or the keyboard is enabled and in a usable state
     */
    private boolean isRegionReady() {
        // A null region counts as ready.
        if (region != null) {
            if (!AppConfig.getInstance().isKeyboardEnabled()) {
                return false;
            }
            LauncherService.AppStatus appStatus =
                    LauncherManager.getInstance().getLauncher().getKeyboardStatus();
            // Only ENABLED or USER_DISABLED count as usable.
            if (appStatus != LauncherService.AppStatus.ENABLED
                    && appStatus != LauncherService.AppStatus.USER_DISABLED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The setup was finished. Marks the setup as completed and launches the next activity.
     *
     * @param isVehicleModeOn true if the next activity should start in vehicle mode
     */
    @Override
    public void finishSetup(final boolean isVehicleModeOn) {
        AppSettings.getInstance(this).setSetupCompleted(true); // now setup is completed

        LauncherManager.getInstance().getLauncher().getNavigationStatus();
        LauncherManager.getInstance().getLauncher().getMediaStatus();
        // The Wi-Fi status is queried when the keyboard was not selected and is enabled in the
        // config, unavailable, or unavailable in the region. In every other case the Bluetooth
        // status is queried.
        if (!stepThreeFragment.isKeyboardSelected()
                && (AppConfig.getInstance().isKeyboardEnabled()
                        || LauncherManager.getInstance().getLauncher()
                                .getKeyboardStatus() == LauncherService.AppStatus.UNAVAILABLE
                        || LauncherManager.getInstance().getLauncher()
                                .getKeyboardStatus()
                                == LauncherService.AppStatus.UNAVAILABLE_IN_CURRENT_REGION)) {
            LauncherManager.getInstance().getLauncher().getWifiStatus();
        } else {
            LauncherManager.getInstance().getLauncher().getBluetoothStatus();
        }

        RegionWhitelistManager.getInstance().setRegion(region, this);

        launchAfterSetup(isVehicleModeOn);
    }

    /**
     * Shows the exit confirmation dialog.
     */
    private void showExitDialog() {
        // Both buttons open all pages and advance one page; yes also selects the keyboard first.
        exitDialog = new MySpinDialog(this, false, ResourceIds.StringRes.exitDialogTitle,
                ResourceIds.StringRes.exitDialogMessage);

        // listener for no button
        View.OnClickListener onNoClick = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                exitDialog.dismiss();
                resetPages(-1); // allow all pages
                pager.setCurrentItem(currentPage + 1, true);
            }
        };

        // listener for yes button
        View.OnClickListener onYesClick = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                stepThreeFragment.selectKeyboard();
                exitDialog.dismiss();
                resetPages(-1); // allow all pages
                pager.setCurrentItem(currentPage + 1, true);
            }
        };

        // If the region is not ready, no dialog appears and the click has no visible effect.
        if (isRegionReady()) {
            exitDialog.show(onYesClick, onNoClick);
        }
    }

    private void updateBreadCrumbs(final int currentPosition, final boolean resetActiveState) {
        // optionally deactivate all crumbs, refresh their colors and activate the one determined by currentPosition
        for (BreadCrumb breadCrumb : breadCrumbs) {
            if (resetActiveState) {
                breadCrumb.deactivate();
            }

            // This replaces any highlight, so activate below must follow it.
            breadCrumb.updateColorFilter();
        }

        if (currentPosition >= 1) {
            // Positions 1 to 4 map to indices 0 to 3. Position 0 activates no crumb, and callers
            // never pass more than 4.
            BreadCrumb active = breadCrumbs[currentPosition - 1]; // -1 because step 0 is not displayed
            active.activate();
        }
    }

    private void resetPages(final int allowed) {
        // -1 opens all five pages; 1 to 3 is the last page that may be reached.
        allowedPage = allowed;
        getSupportFragmentManager().executePendingTransactions();
        pagerAdapter.notifyDataSetChanged();
    }

    private void updateNavigation() {
        if (currentPage == 0) {
            navigationBar.hideBackButton();
        } else {
            navigationBar.showBackButton();
        }

        if (currentPage == 4) {
            if (AppSettings.getInstance(this).isVehicleModeOn()) {
                navigationBar.setTitle(getResources().getString(ResourceIds.StringRes.finishVehicleModeTitle));
            } else {
                navigationBar.setTitle(getResources().getString(ResourceIds.StringRes.finishTitle));
            }
        } else {
            navigationBar.setTitle("");
        }

        // Dimming signals that next is blocked. Step three is excluded because next there still
        // leads to the dialog or onward.
        if (currentPage == allowedPage && currentPage != 3) {
            navigationBar.dimContent();
        } else {
            navigationBar.restoreContent();
        }
    }
}
