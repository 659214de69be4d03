/*
 * Hosts the launcher's drawer menu and switches its content area between top-level pages and
 * stacked sub-pages. Top-level pages go through showFragment, which empties the child back stack
 * and replaces the content frame. Sub-pages go through replaceContent, which adds on top under a
 * shared back-stack name and locks the drawer closed until popChildFragment empties the stack
 * again. On creation a welcome screen, privacy page or banner may be laid over the content, each
 * recorded in AppSettings, and onClick chains one overlay to the next. Back presses are resolved
 * by goBack, and the NavigationHost methods let child pages push or close sub-pages, open the
 * drawer and request actions.
 */
package com.bosch.myspin.disconnected.launcher;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.BidiFormatter;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.common.AppInitializer;
import com.bosch.myspin.disconnected.launcher.common.LauncherCallbacks;
import com.bosch.myspin.disconnected.launcher.common.NavigationHost;
import com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder.VehicleFinderFragment;
import com.bosch.myspin.disconnected.launcher.settings.AppSettingsFragment;
import com.bosch.myspin.disconnected.launcher.settings.RegionFragment;
import com.bosch.myspin.disconnected.launcher.settings.SettingsFragment;
import com.bosch.myspin.disconnected.launcher.settings.webapplogin.AbstractWebAppLoginFragment;
import com.bosch.myspin.disconnected.launcher.settings.webapplogin.WebAppLoginFragment;
import com.bosch.myspin.keyboardlib.AppConfig;
import com.bosch.myspin.keyboardlib.InformationFragment;
import com.bosch.myspin.keyboardlib.MainMenuAdapter;
import com.bosch.myspin.keyboardlib.MenuItem;
import com.bosch.myspin.keyboardlib.MenuUpdateNotifier;
import com.bosch.myspin.keyboardlib.PdfExportHelper;
import com.bosch.myspin.keyboardlib.HtmlLoader;
import com.bosch.myspin.keyboardlib.StatusBarHelper;
import com.bosch.myspin.launcherlib.AuthCallback;
import com.bosch.myspin.launcherlib.AuthException;
import com.bosch.myspin.launcherlib.AuthSession;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.myspinui.LauncherProvider;

import java.util.List;
import java.util.Objects;

public final class LauncherFragment extends Fragment implements DrawerLayout.DrawerListener, View.OnClickListener,
        AdapterView.OnItemClickListener, NavigationHost, MenuUpdateNotifier.Listener {
    private static final String TAG = "MySpin:DisconnectedFrag";
    /**
     * Written by onSaveInstanceState, so its presence in a restored bundle tells
     * onViewStateRestored to reset to the home item.
     */
    private static final String ACTIVITY_INSTANCE_STATE_RESTORED_KEY = "ACTIVITY_INSTANCE_STATE_RESTORED_KEY";
    /**
     * Name shared by every sub-page transaction, so showFragment can pop all of them with one
     * call.
     */
    private static final String BACKSTACK = "BACKSTACK";
    /**
     * Fragment argument read by showBanner; when true the banner is not hidden automatically.
     */
    private static final String WILL_ENTER_CONNECTION_SETUP = "WillEnterConnectionSetup";
    /**
     * Fade length in milliseconds for overlays; ten times this (10000 ms) is the banner's
     * auto-hide delay.
     */
    private static final long DURATION_OF_NOTIFICATION = 1000L;
    /**
     * Minimum gap in milliseconds between sub-page switches requested through showSubPage.
     */
    private static final long SWITCH_CONTENT_MIN_DELAY = 350;

    private ListView drawerList;
    private View bannerView;
    private View welcomeView;
    private View privacyView;
    private DrawerLayout drawerLayout;
    private MainMenuAdapter adapter;
    private ViewGroup contentContainer;
    private ImageView overlayImage;
    /**
     * homeFragment is built once from the adapter's first item; currentFragment is the last page
     * passed to showFragment, never a sub-page, and is what goBack compares and onActivityResult
     * forwards to.
     */
    private Fragment homeFragment, currentFragment;
    /**
     * Drawer row of the current top-level page, re-checked when a tapped row only launches an
     * activity.
     */
    private int selectedPosition;
    private StatusBarHelper statusBarHelper;
    private boolean themeEnabled;
    private Dialog dialog;
    private LauncherCallbacks listener;
    /**
     * Elapsed-realtime stamp of the last replaceContent commit, read by the showSubPage throttle.
     */
    private long lastSwitchTime;
    /**
     * Set once from the layout direction and used to pick the sub-page slide animations.
     */
    private boolean isRtl;

    /**
     * The flag must not be null, because it is unboxed into the bundle.
     */
    public static LauncherFragment newInstance(Boolean willEnterConnectionSetup) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(WILL_ENTER_CONNECTION_SETUP, willEnterConnectionSetup);
        final LauncherFragment fragment = new LauncherFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are wired first because setupAdapter shows the home page through drawerList and
        // the child fragment manager, and the first-run overlay needs contentContainer and
        // drawerLayout.
        final View view = inflater.inflate(ResourceIds.LayoutRes.fragment_launcher, container, false);
        setupHeader(view);
        drawerList = (ListView)view.findViewById(ResourceIds.IdRes.drawer_list);
        drawerList.setOnItemClickListener(this);
        drawerLayout = (DrawerLayout)view.findViewById(ResourceIds.IdRes.drawer_layout);
        drawerLayout.addDrawerListener(this);
        drawerLayout.setScrimColor(ContextCompat.getColor(getContext(), ResourceIds.StyleRes.drawer_scrim));
        contentContainer = (ViewGroup)view.findViewById(ResourceIds.IdRes.content_container);

        overlayImage = (ImageView)view.findViewById(ResourceIds.IdRes.overlay_image);
        // Tracks the content frame together with the overlay image, which onDrawerSlide fades
        // while the drawer moves.
        statusBarHelper = new StatusBarHelper(view.findViewById(ResourceIds.IdRes.content_frame), overlayImage);

        // The menu button only closes the drawer (see onClick).
        view.findViewById(ResourceIds.IdRes.menu_button).setOnClickListener(this);
        setupAdapter();

        // Stored so onResume can detect a theme change and redraw the menu rows.
        themeEnabled = AppInitializer.isThemeEnabled();

        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            isRtl = true;
        }

        showFirstRunView(inflater);
        return view;
    }

    /**
     * Marks the banner as shown before building it, so later launches and the welcome and privacy
     * close paths skip it however it is dismissed.
     */
    private void showBanner(final LayoutInflater inflater) {
        AppSettings.getInstance(getContext()).setBannerShown(true);
        // Mode 1 (locked closed) keeps the drawer shut while the banner covers the content; each
        // dismissal path sets mode 0 again.
        drawerLayout.setDrawerLockMode(1);
        bannerView = inflater.inflate(ResourceIds.LayoutRes.launcher_banner, contentContainer, false);
        contentContainer.addView(bannerView);
        animateVisibility(bannerView, true);
        bannerView.setOnClickListener(this);
        bannerView.findViewById(ResourceIds.IdRes.banner_open_menu).setOnClickListener(this);
        bannerView.findViewById(ResourceIds.IdRes.banner_close).setOnClickListener(this);
        TextView cloudText = (TextView)bannerView.findViewById(ResourceIds.IdRes.banner_text);
        // The format string takes one argument, and the result is bidi-wrapped so it renders
        // correctly in right-to-left locales.
        String instruction = String.format(getString(ResourceIds.StringRes.banner_text_format),
                getString(ResourceIds.StringRes.banner_text_argument));
        cloudText.setText(BidiFormatter.getInstance().unicodeWrap(instruction));
        final Bundle arguments = getArguments();
        // newInstance(false) hides the banner after 10 × 1000 = 10000 ms; newInstance(true), or
        // missing arguments, leaves it until the user taps it.
        if (arguments != null && !arguments.getBoolean(WILL_ENTER_CONNECTION_SETUP, false)) {
            mainHandler.postDelayed(hideBannerTask, DURATION_OF_NOTIFICATION * 10);
        }
    }

    /**
     * Records the welcome screen as shown and locks the drawer before the overlay is added.
     */
    private void showWelcome(final LayoutInflater inflater) {
        AppSettings.getInstance(getContext()).setWelcomeShown(true);
        drawerLayout.setDrawerLockMode(1);
        welcomeView = inflater.inflate(ResourceIds.LayoutRes.launcher_welcome, contentContainer, false);
        // Consuming every touch that reaches the overlay keeps the content and drawer underneath
        // from reacting; only its own buttons respond.
        welcomeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        contentContainer.addView(welcomeView);
        animateVisibility(welcomeView, true);
        welcomeView.findViewById(ResourceIds.IdRes.welcome_continue).setOnClickListener(this);
        welcomeView.findViewById(ResourceIds.IdRes.welcome_privacy).setOnClickListener(this);

        TextView welcomeTitle = (TextView)welcomeView.findViewById(ResourceIds.IdRes.welcome_title);
        welcomeTitle.setText(BidiFormatter.getInstance().unicodeWrap(getString(ResourceIds.StringRes.welcome_title)));

        TextView welcomeSubtitle = (TextView)welcomeView.findViewById(ResourceIds.IdRes.welcome_subtitle);
        welcomeSubtitle.setText(BidiFormatter.getInstance().unicodeWrap(getString(ResourceIds.StringRes.welcome_subtitle)));
    }

    /**
     * Reached only from the welcome screen; it sets no AppSettings flag and leaves the drawer lock
     * as the welcome screen set it.
     */
    private void showPrivacy(final LayoutInflater inflater) {
        privacyView = inflater.inflate(ResourceIds.LayoutRes.launcher_privacy, contentContainer, false);
        privacyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        contentContainer.addView(privacyView);
        animateVisibility(privacyView, true);
        final WebView webView = (WebView)privacyView.findViewById(ResourceIds.IdRes.privacy_web_view);
        webView.setBackgroundColor(getResources().getColor(ResourceIds.StyleRes.privacy_background));
        if (getContext() != null) {
            // The HTML comes from the raw privacy resource, picked for the launcher's current
            // region, and the base URL points at the bundled css assets so relative stylesheet
            // references resolve.
            webView.loadDataWithBaseURL("file:///android_asset/css/",
                    PdfExportHelper.loadHtml(new HtmlLoader(getContext(), ResourceIds.RawRes.privacy_content),
                            "privacy_setup", "Data Protection Content not found",
                            LauncherManager.getInstance().getLauncher().getCurrentRegion(), getContext()),
                    "text/html", "UTF-8", null);
        }
        privacyView.findViewById(ResourceIds.IdRes.privacy_close).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the listener so the discarded drawer layout stops calling back into this
        // fragment.
        drawerLayout.removeDrawerListener(this);
    }

    private void setupHeader(View view) {
        final ImageButton backButton = (ImageButton)view.findViewById(ResourceIds.IdRes.back_button);
        final TextView backText = (TextView)view.findViewById(ResourceIds.IdRes.back_text);
        // Back button and caption appear only when the setting allows it; the caption shows the
        // title in bold followed by the message.
        if (AppSettings.getInstance(getActivity()).isBackButtonEnabled()) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this);
            Resources resources = getResources();
            backText.setVisibility(View.VISIBLE);
            backText.setText(Html.fromHtml("<b>" + resources.getString(ResourceIds.StringRes.back_title) + "</b> "
                    + resources.getString(ResourceIds.StringRes.back_message)));
        } else {
            backButton.setVisibility(View.GONE);
            backText.setVisibility(View.GONE);
        }
    }

    /**
     * The welcome screen takes priority when enabled and not yet seen; the banner otherwise
     * appears only if never shown before and follows the welcome flow through onClick.
     */
    private void showFirstRunView(final LayoutInflater inflater) {
        if (AppConfig.getInstance().isWelcomeEnabled() && !AppSettings.getInstance(getContext()).isWelcomeShown()) {
            showWelcome(inflater);
        } else if (!AppSettings.getInstance(getContext()).isBannerShown()) {
            showBanner(inflater);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener stays null when the host does not implement LauncherCallbacks, and the back
        // button calls it directly.
        if (context instanceof LauncherCallbacks) {
            listener = (LauncherCallbacks)context;
        }
    }

    /**
     * Returns to the home page, clears any sub-pages through showFragment and checks drawer row 0.
     */
    private void selectDefaultItem() {
        showFragment(homeFragment);
        drawerList.setItemChecked(0, true);
        selectedPosition = 0;
    }

    @Override
    public void onMenuUpdated() {
        // Posted to the main looper because the notifier may call from another thread and adapter
        // changes must happen on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Refreshes the items in the list and restarts the banner timeout while the banner is shown.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
        if (bannerView != null && bannerView.isShown()) {
            // Queues another ten-second hide while the banner is visible.
            mainHandler.postDelayed(hideBannerTask, DURATION_OF_NOTIFICATION * 10);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuItem menuItem = adapter.getItemAt(position);
        if (menuItem != null) {
            // 47806: item opens a fragment, 48877: item starts an activity
            if (menuItem.getMenuId() == 47806) {
                // Each tap builds a fresh fragment, remembers the row and closes the drawer.
                showFragment(menuItem.createFragment(getActivity()));
                selectedPosition = position;
                drawerLayout.closeDrawers();
            } else if (menuItem.getMenuId() == 48877) {
                startActivity(menuItem.createIntent(getActivity()));
                // Launching an activity does not change the visible page, so the tapped row is
                // unchecked and the previous page's row checked again.
                drawerList.setItemChecked(position, false);
                drawerList.setItemChecked(selectedPosition, true);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The key is present only in a bundle this fragment saved, so a recreated fragment goes
        // back to the home page and drops restored sub-pages.
        if (savedInstanceState != null && savedInstanceState.getBoolean(ACTIVITY_INSTANCE_STATE_RESTORED_KEY)) {
            selectDefaultItem();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ACTIVITY_INSTANCE_STATE_RESTORED_KEY, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean themeNow = AppInitializer.isThemeEnabled();
        if (themeNow != themeEnabled) {
            adapter.notifyDataSetChanged();
            themeEnabled = themeNow;
        }

        handleIntentAction();
        showNewFeatureIfUpdated();
        RegionWhitelistManager.getInstance().requestUpdate(false, getContext(), null);
        new com.bosch.myspin.disconnected.launcher.notification.NotificationChecker(getActivity()).check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the top-level page receives results; sub-pages are not forwarded to here.
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == ResourceIds.IdRes.back_button) {
            listener.onBackPressed();
        } else if (view.getId() == ResourceIds.IdRes.menu_button) {
            drawerLayout.closeDrawers();
        } else if (view.getId() == ResourceIds.IdRes.banner_open_menu) {
            animateVisibility(bannerView, false);
            contentContainer.removeView(bannerView);
            drawerLayout.setDrawerLockMode(0);
            openDrawer();
        } else if (view.getId() == ResourceIds.IdRes.banner_root || view.getId() == ResourceIds.IdRes.banner_close) {
            animateVisibility(bannerView, false);
            contentContainer.removeView(bannerView);
            drawerLayout.setDrawerLockMode(0);
        } else if (view.getId() == ResourceIds.IdRes.welcome_continue) {
            animateVisibility(welcomeView, false);
            contentContainer.removeView(welcomeView);
            if (!AppSettings.getInstance(getContext()).isBannerShown()) {
                showBanner(LayoutInflater.from(getActivity()));
            }
        } else if (view.getId() == ResourceIds.IdRes.welcome_privacy) {
            animateVisibility(welcomeView, false);
            contentContainer.removeView(welcomeView);
            showPrivacy(LayoutInflater.from(getActivity()));
        } else if (view.getId() == ResourceIds.IdRes.privacy_close) {
            animateVisibility(privacyView, false);
            contentContainer.removeView(privacyView);
            if (!AppSettings.getInstance(getContext()).isBannerShown()) {
                showBanner(LayoutInflater.from(getActivity()));
            }
        }
    }

    /**
     * Shows the dialog only when the stored version code is below the installed one and the dialog
     * reports features; e.g. stored 10 and installed 12 shows it, stored 12 does nothing. A
     * missing own-package entry is only logged.
     */
    private void showNewFeatureIfUpdated() {
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            AppSettings settings = AppSettings.getInstance(getActivity());
            int savedVersion = settings.getSavedVersionCode();
            if (savedVersion < packageInfo.versionCode) {
                final NewFeatureDialog dialog = NewFeatureDialog.newInstance(getActivity());
                // Made non-cancelable so it cannot be dismissed by tapping outside or pressing
                // back.
                dialog.setCancelable(false);
                if (dialog.hasNewFeatures()) {
                    dialog.show(getFragmentManager().beginTransaction(), "NewFeatureDialog");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error on loading the saved version code from the SharedPreferences.  " +
                    "\"New Feature\"-dialog is not shown.", e);
        }
    }

    /**
     * The first adapter row is the home page; if it is missing, no home fragment exists and
     * nothing is shown initially.
     */
    private void setupAdapter() {
        if (drawerList != null) {
            adapter = MainMenuAdapter.create(getActivity(), this, this);
            drawerList.setAdapter(adapter);

            final MenuItem homeMenuItem = adapter.getItemAt(0);

            if (homeMenuItem != null) {
                homeFragment = homeMenuItem.createFragment(getActivity());
                selectDefaultItem();
            }
        }
    }

    @Override
    public void onPause() {
        // Dismisses a held dialog that is still showing and drops the reference so it does not
        // outlive the paused screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        super.onPause();
    }

    /**
     * @return true, if the back button event could be handled in the LauncherFragment
     */
    public boolean goBack() {
        boolean eventHandled = false;

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            eventHandled = true;
        }

        if (!eventHandled) {
            eventHandled = popChildFragment();
        }

        if (!eventHandled) {
            if (currentFragment != homeFragment) {
                selectDefaultItem();
                eventHandled = true;
            }
        }
        return eventHandled;
    }

    public void showMenuItems(List<LauncherProvider> registeredLauncher) {
        // Exactly one registered launcher logs in with its session directly; an empty list or
        // several launchers open the settings menu instead.
        if (registeredLauncher.size() == 1) {
            handleAction(registeredLauncher.get(0).getLauncherTheme());
        } else {
            showSettingsMenu();
        }
    }

    private void handleAction(final AuthSession item) {
        // Finds the page most recently placed in the content frame; an open web-app login page
        // performs the login itself, otherwise the session logs in here and failures are only
        // logged.
        final Fragment fragment = getChildFragmentManager().findFragmentById(ResourceIds.IdRes.content_frame);
        if (fragment instanceof AbstractWebAppLoginFragment) {
            ((AbstractWebAppLoginFragment)fragment).performLogin(item);
        } else {
            item.login(Objects.requireNonNull(getContext()), new AuthCallback() {

                @Override
                public void onResult(final AuthSession authSession, final AuthException error) {
                    if (error != null) {
                        Log.w(TAG,
                                "Request for " + authSession.getUserId() + " was unsuccessful: " + error.toString());
                    }
                }
            });
        }
    }

    /**
     * Shows settings as the top-level page and pushes app settings and web-app login as two
     * sub-pages, so back returns from login to app settings to settings. The pop queued by
     * showFragment runs before these adds because transactions execute in commit order.
     */
    private void showSettingsMenu() {
        final SettingsFragment newMenuFragment = new SettingsFragment();
        newMenuFragment.setNavigationHost(this);
        showFragment(newMenuFragment);

        final AppSettingsFragment appSettingsFragment = new AppSettingsFragment();
        appSettingsFragment.setNavigationHost(this);
        replaceContent(appSettingsFragment, true);

        final WebAppLoginFragment webAppLoginFragment = new WebAppLoginFragment();
        webAppLoginFragment.setNavigationHost(this);
        replaceContent(webAppLoginFragment, true);
    }

    /**
     * Same pattern as showSettingsMenu, with the region page as the only sub-page.
     */
    public void showSettings() {
        final SettingsFragment newMenuFragment = new SettingsFragment();
        newMenuFragment.setNavigationHost(this);
        showFragment(newMenuFragment);

        final RegionFragment regionFragment = new RegionFragment();
        regionFragment.setNavigationHost(this);
        replaceContent(regionFragment, true);
    }

    private void handleIntentAction() {
        if (getActivity() != null && getActivity().getIntent() != null) {
            final String key = getActivity().getIntent().getAction();
            // The action is cleared so a later resume does not act on the same intent again.
            getActivity().getIntent().setAction(null);
            final int index = adapter.getIndexForKey(key);
            // -1 means no menu item matches the action; otherwise the tap is simulated and the row
            // checks are moved from row 0 to the matched row.
            if (index != -1) {
                onItemClick(null, null, index, 0);
                drawerList.setItemChecked(0, false);
                drawerList.setItemChecked(index, true);
            }
        }
    }

    @Override
    public void showSubPage(final Fragment fragment, boolean slideNext) {
        // Requests within 350 ms of the last switch are dropped: last switch at 1000 ms, a call at
        // 1300 ms is ignored (1350 is not below 1300), a call at 1400 ms goes through.
        if (lastSwitchTime + SWITCH_CONTENT_MIN_DELAY < SystemClock.elapsedRealtime()) {
            replaceContent(fragment, slideNext);
        }
    }

    /**
     * Adds rather than replaces, so the previous page stays underneath and returns when the entry
     * is popped. The same animation pair serves enter, exit and their pop counterparts; without
     * slideNext there is none. Nothing happens, and lastSwitchTime is unchanged, while the
     * fragment is not added.
     */
    private void replaceContent(final Fragment fragment, boolean slideNext) {
        if (isAdded()) {
            lastSwitchTime = SystemClock.elapsedRealtime();

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (slideNext) {
                if (isRtl) {
                    ft.setCustomAnimations(ResourceIds.AnimRes.slide_in_rtl, ResourceIds.AnimRes.slide_out_rtl,
                            ResourceIds.AnimRes.slide_in_rtl, ResourceIds.AnimRes.slide_out_rtl);
                } else {
                    ft.setCustomAnimations(ResourceIds.AnimRes.slide_in_ltr, ResourceIds.AnimRes.slide_out_ltr,
                            ResourceIds.AnimRes.slide_in_ltr, ResourceIds.AnimRes.slide_out_ltr);
                }
            }
            ft.add(ResourceIds.IdRes.content_frame, fragment);

            ft.addToBackStack(BACKSTACK);
            ft.commit();

            // Every push locks the drawer closed; popChildFragment unlocks it only after the stack
            // is empty.
            drawerLayout.setDrawerLockMode(1);
        }
    }

    @Override
    public void closeSubPage() {
        popChildFragment();
    }

    @Override
    public void navigateBack() {
        goBack();
    }

    @Override
    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onSubPageAction(NavigationHost.SubPageAction subPageAction) {
        switch (subPageAction) {
            case INFORMATION:
                InformationFragment infoFragment = new InformationFragment();
                infoFragment.setNavigationHost(this);
                replaceContent(infoFragment, true);
                break;

            case EXPORT:
                final Context context = Objects.requireNonNull(getContext());
                final Intent intentPdf = PdfExportHelper.createExportIntent(context,
                        context.getApplicationContext().getPackageName());
                if (intentPdf != null) {
                    if (intentPdf.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(Intent.createChooser(intentPdf, ""));
                    } else {
                        Log.w(TAG, "Could not export pdf. No compatible app installed.");
                    }
                }
                break;
        }

    }

    @Override
    public void updateStatusBar() {
        statusBarHelper.update();
    }

    private boolean popChildFragment() {
        // Returns false when there was nothing to pop, which lets goBack fall through to its next
        // step.
        final boolean eventHandled = getChildFragmentManager().popBackStackImmediate();
        // replaceContent calls setDrawerLockMode(1) for every sub-page pushed. setDrawerLockMode(0)
        // is called here only once the stack is empty again.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            drawerLayout.setDrawerLockMode(0);
        }
        return eventHandled;
    }

    /**
     * Replacing in the content frame removes every page there, sub-pages included, and the
     * inclusive pop clears their back-stack entries. The fade animation is skipped below API 23
     * and when the vehicle finder opens with a take-picture or take-notes extra. The host
     * activity's intent must not be null.
     */
    private void showFragment(Fragment newFragment) {
        if (isAdded()) {
            currentFragment = newFragment;
            // pops the back stack including the BACKSTACK entry
            getChildFragmentManager().popBackStack(BACKSTACK, 1);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            final Bundle bundles = getActivity().getIntent().getExtras();
            if (Build.VERSION.SDK_INT >= 23 && !(newFragment instanceof VehicleFinderFragment && bundles != null
                    && (bundles.getBoolean("com.bosch.myspin.launcherapp.LAUNCHER_VEHICLE_FINDER_TAKE_PICTURE")
                    || bundles.getBoolean("com.bosch.myspin.launcherapp.LAUNCHER_VEHICLE_FINDER_TAKE_NOTES")))) {
                ft.setCustomAnimations(ResourceIds.AnimRes.content_enter, ResourceIds.AnimRes.content_exit,
                        ResourceIds.AnimRes.content_enter, ResourceIds.AnimRes.content_exit);
            }

            ft.replace(ResourceIds.IdRes.content_frame, newFragment).commit();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // The overlay reaches full opacity once the drawer is half open; e.g. offset 0.25 gives
        // alpha 0.5.
        overlayImage.setAlpha(slideOffset * 2);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Refreshes the status bar whenever the drawer starts dragging, settles or goes idle.
        statusBarHelper.update();
    }

    /**
     * Main-thread handler that runs the banner timeout.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the same dismissal as the banner's close button; the context check skips it once the
     * fragment is detached.
     */
    private Runnable hideBannerTask = new Runnable() {
        @Override
        public void run() {
            if (getContext() != null) {
                animateVisibility(bannerView, false);
                contentContainer.removeView(bannerView);
                drawerLayout.setDrawerLockMode(0);
            }
        }
    };

    /**
     * Fades over DURATION_OF_NOTIFICATION and sets the final visibility only when the animation
     * ends, refreshing the status bar at that point.
     */
    private void animateVisibility(final View view, final boolean visible) {
        final Animation animation = AnimationUtils.loadAnimation(getContext(),
                visible ? android.R.anim.fade_in : android.R.anim.fade_out);
        animation.setDuration(DURATION_OF_NOTIFICATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation finishedAnimation) {
                updateStatusBar();
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
        view.startAnimation(animation);
    }
}
