/*
 * Runs the home screen while a connection exists: it adds a HomeFragment once the launcher reports
 * CONNECTED, routes focus control events to either its own window or the maloperation dialog, and
 * launches apps through shouldBlock as the launcher's block handler. Registrations come in pairs
 * tied to the lifecycle. The disconnect listener lives from onCreate to onDestroy, the activity's
 * own connection and focus listeners from onResume to onPause, and the block handler from onStart
 * to onStop. The static launchState and lastLaunchTime track one launch: shouldBlock sets state 1,
 * a pause within one second moves it to 2, a resume within one second moves it to 3, and a delayed
 * check relaunches a certain package when it finds state 3. homePage and homeAppIndex are kept
 * across recreation in the saved instance state.
 */
package com.bosch.myspin.homescreen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.bosch.myspin.homescreen.widget.WidgetManager;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.DialogFactory;
import com.bosch.myspin.keyboardlib.FocusAwareDialog;
import com.bosch.myspin.keyboardlib.FocusEventDispatcher;
import com.bosch.myspin.keyboardlib.FocusModeCallback;
import com.bosch.myspin.keyboardlib.FocusModeController;
import com.bosch.myspin.keyboardlib.PrimaryHomeWidget;
import com.bosch.myspin.keyboardlib.ProfileStore;
import com.bosch.myspin.keyboardlib.SecondaryHomeWidget;
import com.bosch.myspin.keyboardlib.TertiaryHomeWidget;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.ConnectionStateListener;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.MySpinConnectionState;
import com.bosch.myspin.myspinui.UiSettings;
import com.bosch.myspin.serversdk.SdkException;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.SdkSession;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

import java.util.Calendar;
import java.util.HashSet;

/**
 * Activity which shows its own fragment to display apps and which handles the focus of apps.
 */
public class ConnectedActivity extends FragmentActivity
        implements HomeActivityCallback,
        FocusModeCallback,
        ConnectionStateListener,
        LauncherService.BlockHandler,
        com.bosch.myspin.serversdk.focuscontrol.FocusControlListener {

    /**
     * Created in onCreate, this controller is used for preferred focus, for applying or releasing
     * the mode on window focus changes, and for leaving touch mode.
     */
    private FocusModeController focusControl;
    /**
     * Stays true until the first window focus gain after a start. onStop sets it back, so the next
     * focus gain applies the focus priority again.
     */
    private boolean needsInitialFocus = true;
    /**
     * Launch tracking state: 0 idle, 1 launched, 2 paused shortly after the launch, 3 resumed
     * shortly after that pause. It is static, so all instances share it.
     */
    private static volatile int launchState = 0;
    /**
     * Holds the launch time in milliseconds, with 0 meaning no tracked launch. It is reset to 0
     * only by the delayed relaunch check in shouldBlock.
     */
    private static volatile long lastLaunchTime = 0;
    /**
     * Resumed state of the activity, set in {@link #onCreate(Bundle)} and {@link #onResume()} and cleared in
     * {@link #onPause()}.
     */
    private boolean isResumed;
    /**
     * The page of the {@link HomeFragment} to show
     */
    private int homePage;
    /**
     * The index of the app to navigate to on the home page
     */
    private int homeAppIndex;
    /** Dialog shown when launching was blocked to avoid maloperation */
    private FocusAwareDialog maloperationDialog;
    /** This {@link HomeFragment} displays the apps */
    private HomeFragment homeFragment;
    /**
     * The indicator if this activity has the focus priority
     */
    private Boolean hasFocusPriority;
    /**
     * This {@link FocusAwareDialog} is shown if the current focus priority is not supported
     */
    private FocusAwareDialog connectionDialog;
    /**
     * {@link ConnectionStateListener} to finish the activity on disconnection
     */
    private ConnectionStateListener connectionListener = new ConnectionStateListener() {

        @Override
        public void onConnectionStateChanged(MySpinConnectionState state) {
            // This separate listener stays registered for the whole lifetime of the activity, so a
            // disconnect finishes it even while it is paused. The activity's own listener is
            // registered only while it is resumed.
            if (state == MySpinConnectionState.DISCONNECTED) {
                finish();
            }
        }
    };
    /** Whether the activity is stopped */
    private boolean stopped = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(AppResources.drawable.home_background);
        // Without saved state, the first page is shown and no app is marked for navigation (-1).
        homePage = (savedInstanceState != null) ? savedInstanceState.getInt("HOME_SCREEN_PAGE_BUNDLE_KEY",
                0) : 0;
        homeAppIndex = (savedInstanceState != null) ? savedInstanceState.getInt(
                "HOME_APP_INDEX_BUNDLE_KEY", -1) : -1;

        WidgetManager manager = WidgetManager.getInstance();
        manager.register(new PrimaryHomeWidget());
        manager.register(new SecondaryHomeWidget());
        manager.register(new TertiaryHomeWidget());

        isResumed = true;

        /* Register in order to handle connection state changes */
        LauncherManager.getInstance().getLauncher().addConnectionListener(connectionListener);
        /* Use FocusModeController to setup focus mode of this Window */
        focusControl = new FocusModeController(getWindow(), this);
    }

    @Override
    protected void onDestroy() {
        LauncherManager.getInstance().getLauncher().removeConnectionListener(connectionListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The block screen state is checked before anything else, so a resume after a disconnect
        // finishes the activity.
        if (LauncherManager.getInstance().getLauncher().getBlockScreen() == MySpinConnectionState.DISCONNECTED) {
            finish();
        }
        LauncherManager.getInstance().getLauncher().addConnectionListener(this);

        // A resume within 1000 ms of a launch that was already followed by a quick pause (state 2)
        // marks state 3. For example, a launch at t, a pause at t+200 and a resume at t+600 arm
        // the relaunch in shouldBlock.
        long lastT = lastLaunchTime;
        long changeTime = Calendar.getInstance().getTimeInMillis();
        if (lastT != 0 && changeTime - lastT < 1000 && launchState == 2) {
            launchState = 3;
        }
        SdkSession.getInstance().resume();
        isResumed = true;
        stopped = false;
        SdkInfo.getInstance().addFocusControlListener(this);
        updateVisibleState();
        // The focus priority is queried only while connected; an SdkException is logged and the
        // connection UI is left as it is.
        if (LauncherManager.getInstance().getLauncher().getBlockScreen() == MySpinConnectionState.CONNECTED) {
            try {
                updateConnectionUi(SdkInfo.getInstance().hasFocusPriority());
            } catch (SdkException e) {
                Log.w("MySpin:ConnectedAct.", "Couldn't get focus control priority: " + e);
            }
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The start page is re-selected only between onResume and onStop, because stopped starts
        // out true and is cleared only in onResume.
        if (!stopped) {
            reloadFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LauncherManager.getInstance().getLauncher().addBlockHandler(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Resetting these flags makes the next window focus gain reapply the preferred focus and
        // blocks onNewIntent from reloading while the activity is stopped.
        needsInitialFocus = true;
        stopped = true;

        // Passing null replaces the block handler, so launches are no longer routed to this
        // activity while it is stopped.
        LauncherManager.getInstance().getLauncher().addBlockHandler(null);
    }

    @Override
    protected void onPause() {
        // The maloperation dialog is dismissed but its reference is kept. The connection dialog
        // reference is cleared so that updateConnectionUi can show a new one on the next resume.
        if (maloperationDialog != null) {
            maloperationDialog.dismiss();
        }
        if (connectionDialog != null) {
            connectionDialog.dismiss();
            connectionDialog = null;
        }

        LauncherManager.getInstance().setLauncherState(LauncherManager.LauncherVisibility.NOT_VISIBLE);
        super.onPause();
        isResumed = false;
        // A pause within 1000 ms of a launch (state 1) advances the tracking to state 2.
        long lastT = lastLaunchTime;
        long changeTime = Calendar.getInstance().getTimeInMillis();
        if (lastT != 0 && changeTime - lastT < 1000 && launchState == 1) {
            launchState = 2;
        }
        // These calls undo the focus and connection registrations made in onResume.
        SdkInfo.getInstance().removeFocusControlListener();
        LauncherManager.getInstance().getLauncher().removeConnectionListener(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("HOME_SCREEN_PAGE_BUNDLE_KEY", homePage);
        outState.putInt("HOME_APP_INDEX_BUNDLE_KEY", homeAppIndex);
    }

    public boolean isHomeIntent(Intent intent) {
        // Returns true only for the launcher home action with the runtime state extra set to true.
        // A null intent or a null action returns false.
        if (intent == null || intent.getAction() == null) {
            return false;
        }
        boolean isHome = "com.bosch.myspin.INTENT_LAUNCHER_HOME".equals(intent.getAction());
        boolean isInitiated = intent.getBooleanExtra("com.bosch.myspin.EXTRA_IS_INITIATED_BY_RUNTIME_STATE", false);
        return (isHome && isInitiated);
    }

    /**
     * Shows a message dialog if the given focus priority is not supported
     *
     * @param hasFocusPriority
     *         the focus priority of the activity
     */
    private void updateConnectionUi(boolean hasFocusPriority) {
        // A dialog appears only when the provider flags do not support the current priority and no
        // connection dialog exists yet; the message depends on which side holds the priority.
        // Showing a dialog enables the myspin UI, while a supported priority with no dialog
        // disables it. While a dialog is open, nothing changes.
        if (!hasFocusPriority(hasFocusPriority) && connectionDialog == null) {
            if (hasFocusPriority) {
                showMessageDialog(getString(AppResources.string.server_priority_not_supported));
            } else {
                showMessageDialog(getString(AppResources.string.app_priority_not_supported));
            }
            UiSettings.setMyspinUiEnabled(true);
        } else if (connectionDialog == null) {
            UiSettings.setMyspinUiEnabled(false);
        }
    }

    private boolean hasFocusPriority(boolean hasPriority) {
        // Bit value 2 must be set when this side holds the focus priority, and bit value 1 when it
        // does not. For example, flags 3 pass in both cases, and flags 1 fail when hasPriority is
        // true, which leads to a dialog.
        int priority = LauncherManager.getInstance().getLauncher().getCurrentProvider().getFocusPriorityFlags();
        return (hasPriority && ((priority & 2) == 2)
                || (!hasPriority && ((priority & 1) == 1)));
    }

    /**
     * Show a message dialog
     *
     * @param msg
     *         to display
     */
    private void showMessageDialog(String msg) {
        FocusAwareDialog dialog = DialogFactory.newFramedTextDialog(this, AppResources.style.FramedTextDialog)
                .setMessage(msg).create();
        /* Register the dialog with the SDK */
        SdkInfo.getInstance().registerDialog(dialog);
        // Storing the dialog makes updateConnectionUi skip further dialogs until onPause clears
        // the field. The dialog is shown without restoring focus.
        connectionDialog = dialog;
        connectionDialog.showRestoringFocus(false);
    }

    /**
     * Display the Maloperation dialog
     */
    protected void showMaloperationDialog() {
        // The confirm button dismisses the dialog and clears the field, so onFocusControlEvent
        // stops routing events to it.
        FocusAwareDialog dialog = DialogFactory.newMessageDialog(this, AppResources.style.MessageDialog).setText(
                (CharSequence) getString(AppResources.string.maloperation_message)).setButton(0,
                getString(AppResources.string.maloperation_confirm),
                new DialogFactory.OnButtonClickListener() {

                    @Override
                    public void onClick(FocusAwareDialog dialog, int which) {
                        final Window window = dialog.getWindow();
                        /* set preferred focus only, if we were in focus mode before showing the dialog */
                        if (window != null && !window.getDecorView().isInTouchMode()) {
                            focusControl.setPreferredFocus(true);
                        }
                        dialog.dismiss();
                        maloperationDialog = null;
                    }
                }, true).create();
        /* Register the dialog with the SDK */
        SdkInfo.getInstance().registerDialog(dialog);
        maloperationDialog = dialog;

        // Focus is restored only if the activity's window was not in touch mode, that is, if the
        // user was navigating with focus control.
        dialog.showRestoringFocus(!getWindow().getDecorView().isInTouchMode());
        UiSettings.setMyspinUiEnabled(true);
    }

    @Override
    public int getStartPage() {
        return homePage;
    }

    @Override
    public void onPagerResumed() {
        // Resetting to 0 makes the next getStartPage return the first page.
        homePage = 0;
    }

    /**
     * Selects the start page of the current {@link HomeFragment}.
     */
    public void reloadFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).selectStartPage();
        }
    }

    @Override
    public void onPageSelected(int page) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Paging is enabled only on page 0 or below. The launcher visibility is then updated for
        // the new page.
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).setPagingEnabled(page <= 0);
        }
        homePage = page;
        updateVisibleState();
    }

    @Override
    public void onAppSelected(int i) {
        final Window window = this.getWindow();
        // The selection is remembered only in focus mode; a touch selection clears it to -1, so
        // setFocusEnabled has nothing to navigate to.
        if (window.getDecorView().isInTouchMode()) {
            homeAppIndex = -1;
        } else {
            homeAppIndex = i;
        }
    }

    @Override
    public void setTouchEnabled(boolean isEnabled) {

    }

    @Override
    public void onFocusControlEvent(MySpinFocusControlEvent event) {
        // Events go to the maloperation dialog while it is showing, and to the activity's window
        // otherwise.
        boolean dialogShown = maloperationDialog != null && maloperationDialog.isShowing();
        final Window window;
        final View rootView;
        if (dialogShown) {
            window = maloperationDialog.getWindow();
            rootView = maloperationDialog.getRootView();
        } else {
            window = getWindow();
            rootView = window.getDecorView();
        }
        /* Leave touch mode on these focus control events */
        if (window != null && window.getDecorView().isInTouchMode() && (event.getAction() == 1 || event
                .getAction() == 1011)) {
            if (dialogShown) {
                maloperationDialog.releaseFocus();
            } else {
                focusControl.requestFocusOrTouch(true);
            }
        }
        /* Dispatch the focus event while not in touch mode */
        boolean eventDispatched = false;
        if (window != null && !window.getDecorView().isInTouchMode()) {
            // For key code 4, when the dispatcher's last key code was also 4 or 0, action 1 or
            // 2000 dismisses a showing dialog, consumes the event and resets the dispatcher's key
            // state.
            if (event.getKeyCode() == 4) {
                int keyCode = FocusEventDispatcher.getLastKeyCode();
                if (keyCode == 4 || keyCode == 0) {
                    if (dialogShown
                            && (event.getAction() == 1 || event.getAction() == 2000)) {
                        maloperationDialog.dismiss();
                        eventDispatched = true;
                    }
                    if (event.getAction() == 1
                            || event.getAction() == 2000) {
                        FocusEventDispatcher.resetKeyState();
                    }
                }
            }
        }
        // Events that were not consumed are dispatched only outside touch mode. A dialog without a
        // root view only logs a warning.
        if (!eventDispatched && window != null && !window.getDecorView().isInTouchMode()) {
            if (rootView != null) {
                FocusEventDispatcher.dispatchFocusEvent(event, rootView, window);
            } else {
                Log.w("MySpin:ConnectedAct.",
                        "Focus control event can't be handled for dialog (rootView is missing).");
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // On the first focus gain after a start, the preferred focus follows the known
            // priority. If the priority is still unknown, onConnectionStateChanged requests focus
            // once it arrives. Losing focus releases the mode.
            if (needsInitialFocus && (hasFocusPriority != null)) {
                focusControl.setPreferredFocus(hasFocusPriority);
            }
            focusControl.applyMode();
            needsInitialFocus = false;
        } else {
            focusControl.release();
        }
    }

    @Override
    public void setFocusEnabled(boolean isEnabled) {
        // Enabling focus mode navigates to the remembered app and then clears the index. This
        // happens only when homeFragment is set, which is only when this instance added the
        // fragment in onConnectionStateChanged. Disabling focus mode just clears the index.
        if (isEnabled) {
            if (homeFragment != null) {
                homeFragment.dispatchNavigation(homeAppIndex);
                homeAppIndex = -1;
            }
        } else {
            homeAppIndex = -1;
        }
    }

    /**
     * Shows the maloperation dialog if an app launch was blocked to avoid maloperation
     *
     * @param why
     *         the reason of the block
     */
    @Override
    public void onBlocked(LauncherService.ConnectionBlockReason why) {
        // Only the maloperation reason shows a dialog; any other reason is ignored.
        switch (why) {
            case BLOCKED_TO_AVOID_MALOPERATION:
                showMaloperationDialog();
                break;
        }

    }

    /**
     * Starts the app of the given {@link Intent} and adds it to the history
     *
     * @param intent
     *         to start the app with
     * @return true if the app was started
     */
    @Override
    public boolean shouldBlock(final Intent intent) {

        // An intent without a component is neither launched nor recorded, and the method returns
        // false.
        if (intent.getComponent() != null) {
            try {
                boolean contains = false;
                Iterable<AppInfo> apps = LauncherManager.getInstance().getLauncher().getAppList().getAllApps();
                // The intent counts as a listed app when any app title equals the component's
                // class name. A match uses the class name as the identifier; otherwise the package
                // name is used.
                for (AppInfo app : apps) {
                    if (app.getTitle() != null
                            && app.getTitle().equals(intent.getComponent().getClassName())) {
                        contains = true;
                    }
                }
                String appPackage;
                if (contains) {
                    appPackage = intent.getComponent().getClassName();
                } else {
                    appPackage = intent.getComponent().getPackageName();
                }

                final HomeFragment homeFragment = getHomeFragment();
                if (homeFragment != null) {
                    // The current page is saved so that returning to the home screen shows the
                    // page the launch came from.
                    homePage = homeFragment.getCurrentPage();
                }
                // History is recorded only for unlisted components. For this activity's own
                // package, the HTML container app ID extra is stored instead of the package name.
                if (!contains) {
                    if (appPackage.equals(getPackageName())) {

                        /* Add application to the history */
                        ProfileStore.getInstance(getApplicationContext()).addToHistory(
                                intent.getStringExtra("com.bosch.myspin.EXTRA_HTML_CONTAINER_APP_ID"));
                    } else {
                        /* Add application to the history */
                        ProfileStore.getInstance(getApplicationContext()).addToHistory(appPackage);
                    }
                }

                startActivity(intent);
                final String packageName = appPackage;

                // These fields start the launch tracking that onPause and onResume advance within
                // the one-second window.
                lastLaunchTime = Calendar.getInstance().getTimeInMillis();
                launchState = 1;

                /* Start the seeker app a second time if it was paused right after launching */
                if (packageName.startsWith("com.wcities") && packageName.endsWith("seeker")) {
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("MySpin:ConnectedAct.", "Second try");
                            if (launchState == 3) {

                                final HomeFragment homeFragment = getHomeFragment();
                                if (homeFragment != null) {
                                    homePage = homeFragment.getCurrentPage();
                                }
                                Log.e("MySpin:ConnectedAct.", "Restart seeker");
                                startActivity(intent);
                            }
                            launchState = 0;
                            lastLaunchTime = 0;
                        }
                    }, 1000);
                }

                // True is returned once startActivity has been called. A WrappedKeyboardException
                // raised before that point is logged and returns false.
                return true;
            } catch (WrappedKeyboardException e) {
                Log.e("MySpin:ConnectedAct.", "onLaunchApp() couldn't be executed: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    @Override
    public void onConnectionStateChanged(MySpinConnectionState state) {
        // Only CONNECTED is handled. The fragment is added synchronously, and only when the
        // content container is empty, so repeated events do not stack fragments.
        if (state == MySpinConnectionState.CONNECTED) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            /*-
             * add Home fragment if not done yet
             * */
            if (fragment == null) {
                homeFragment = new HomeFragment();
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, homeFragment).commitNow();
                getSupportFragmentManager().executePendingTransactions();
            }

            // History is cleared only when the activity was started as home by the runtime state
            // and is marked as resumed.
            if (isHomeIntent(getIntent()) && isResumed) {
                /* Clear the history when started as home by the runtime state */
                ProfileStore.getInstance(getApplicationContext()).setHistory(new HashSet<String>());
            }

            try {
                boolean focusPriority = SdkInfo.getInstance().hasFocusPriority();
                // Only the first priority value is stored. If window focus was already handled
                // (needsInitialFocus is false), onWindowFocusChanged will not apply it, so focus
                // is requested here when the priority is held.
                if (hasFocusPriority == null) {
                    /* We've got the focus priority for the first time */
                    hasFocusPriority = focusPriority;
                    if (!needsInitialFocus) {
                        if (hasFocusPriority) {
                            /* The window focus was already handled, so request the focus now */
                            focusControl.requestFocusOrTouch(true);
                        }
                    }
                }
                // The dialog and UI state are updated on every CONNECTED event, using the freshly
                // queried priority.
                updateConnectionUi(focusPriority);
            } catch (SdkException e) {
                Log.w("MySpin:ConnectedAct.", "Couldn't get focus control priority: " + e);
            }
        }
    }

    /**
     * @return the {@link HomeFragment} of this activity
     */
    private HomeFragment getHomeFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof HomeFragment) {
            return (HomeFragment) fragment;
        }
        return null;
    }

    /**
     * updates the home state according to the homePage
     */
    private void updateVisibleState() {
        // Page 0 reports the launcher as VISIBLE_FIRST, and any other page reports VISIBLE_OTHER.
        if (homePage == 0) {
            LauncherManager.getInstance().setLauncherState(LauncherManager.LauncherVisibility.VISIBLE_FIRST);
        } else {
            LauncherManager.getInstance().setLauncherState(LauncherManager.LauncherVisibility.VISIBLE_OTHER);
        }
    }

    /**
     * Leaving the method empty consumes the back press, so the activity cannot be closed with
     * back.
     */
    @Override
    public void onBackPressed() {

        /* to disable back button */
    }
}
