/*
 * Holds one row of the login lists: the sessions behind it, optional launcher entries, the app id,
 * icon, label and a login state. Every constructor ends in the list-based one, which computes the
 * state once from the sessions or the entries. setState overrides it later, for example with
 * PROCESSING while a request runs. getStatusText turns the state into the row's status text, which
 * WebAppLoginItemView shows only for states other than LOGGED_IN and PROCESSING.
 */
package com.bosch.myspin.disconnected.launcher.settings.webapplogin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.launcherlib.AuthSession;
import com.bosch.myspin.myspinui.LauncherProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An item within the list view.
 */
class WebAppLoginItem {
    /**
     * Possible credentials state of an app.
     */
    enum LoginState {
        LOGGED_IN,
        LOGGED_OUT,
        LOGGED_IN_PARTIALLY,
        LOGIN_REQUIRED,
        LOGIN_RECOMMENDED,
        REFRESH_NEEDED,
        /**
         * computeState never yields PROCESSING; it is only set through setState.
         */
        PROCESSING
    }

    WebAppLoginItem(@NonNull AuthSession app,
                    String appId,
                    Drawable icon,
                    @NonNull String label) {
        // Single-session form used by the per-app page, which makes one row per session.
        this(Collections.singletonList(app), appId, icon, label);
    }

    WebAppLoginItem(@NonNull AuthSession app,
                    @NonNull LauncherProvider provider,
                    @Nullable String appId,
                    Drawable icon,
                    @NonNull String label) {
        this(Collections.singletonList(app), Collections.singletonList(provider), appId, icon, label);
    }

    WebAppLoginItem(@NonNull List<AuthSession> apps,
                    @Nullable String appId,
                    Drawable icon,
                    @NonNull String label) {
        // With an empty entries list, computeState takes the state from the sessions' own login
        // states.
        this(apps, new ArrayList<LauncherProvider>(), appId, icon, label);
    }

    WebAppLoginItem(@NonNull List<AuthSession> apps,
                    @NonNull List<LauncherProvider> entries,
                    @Nullable String appId,
                    Drawable icon,
                    @NonNull String label) {
        this.apps = apps;
        this.entries = entries;
        this.appId = appId;
        this.icon = icon;
        this.label = label;

        computeState();
    }

    @NonNull
    List<AuthSession> getApps() {
        return apps;
    }

    @Nullable
    String getAppId() {
        return appId;
    }

    Drawable getIcon() {
        return icon;
    }

    @NonNull
    String getLabel() {
        return label;
    }

    @NonNull
    LoginState getState() {
        return state;
    }

    void setState(@NonNull LoginState state) {
        this.state = state;
    }

    private void computeState() {
        // With no sessions, state is never assigned, so getState returns null until setState is
        // called.
        if (!apps.isEmpty()) {
            LoginState accumulatedState = LoginState.LOGGED_IN;
            // Entries take precedence: when any exist, the sessions' login states are not
            // consulted.
            if (entries.isEmpty()) {
                boolean atLeastOneLoggedIn = false;
                for (AuthSession app : apps) {
                    com.bosch.myspin.launcherlib.LoginState authState = app.getLoginState();
                    // An EXPIRED session wins regardless of order, and once REFRESH_NEEDED is set
                    // a LOGGEDOUT session cannot replace it. For example, LOGGEDIN then LOGGEDOUT
                    // gives LOGGED_IN_PARTIALLY, while LOGGEDOUT then EXPIRED gives
                    // REFRESH_NEEDED.
                    if (authState == com.bosch.myspin.launcherlib.LoginState.EXPIRED) {
                        accumulatedState = LoginState.REFRESH_NEEDED;
                    } else if (accumulatedState != LoginState.REFRESH_NEEDED && authState == com.bosch.myspin.launcherlib.LoginState.LOGGEDOUT) {
                        accumulatedState = LoginState.LOGGED_IN_PARTIALLY;
                    }
                    if (authState == com.bosch.myspin.launcherlib.LoginState.LOGGEDIN) {
                        atLeastOneLoggedIn = true;
                    }
                }

                // A partial result with no session logged in means every counted session was
                // logged out; for example, LOGGEDOUT and LOGGEDOUT end as LOGGED_OUT. Sessions in
                // none of the three checked states leave the result unchanged.
                if (accumulatedState == LoginState.LOGGED_IN_PARTIALLY && !atLeastOneLoggedIn) {
                    accumulatedState = LoginState.LOGGED_OUT;
                }
            } else {
                // One visible provider is enough for LOGIN_REQUIRED; if none is visible, the state
                // stays LOGIN_RECOMMENDED.
                accumulatedState = LoginState.LOGIN_RECOMMENDED;
                for (LauncherProvider provider : entries) {
                    if (provider.isVisible()) {
                        accumulatedState = LoginState.LOGIN_REQUIRED;
                    }
                }
            }
            state = accumulatedState;
        }
    }

    /**
     * Returns a string which describes the current login state.
     *
     * @param context a context used to load the string
     *
     * @return a string which describes the current login state
     */
    String getStatusText(@NonNull Context context) {
        // LOGGED_IN and PROCESSING fall to the default branch and return this empty string.
        String str = "";
        switch (state) {
            case LOGGED_OUT:
                str = context.getString(ResourceIds.StringRes.status_logged_out);
                break;
            case LOGGED_IN_PARTIALLY:
                str = context.getString(ResourceIds.StringRes.status_logged_in_partially);
                break;
            case LOGIN_REQUIRED:
                str = context.getString(ResourceIds.StringRes.status_login_required);
                break;
            case LOGIN_RECOMMENDED:
                str = context.getString(ResourceIds.StringRes.status_login_recommended);
                break;
            case REFRESH_NEEDED:
                str = context.getString(ResourceIds.StringRes.status_refresh_needed);
                break;
            default:
                break;
        }
        return str;
    }

    private final List<AuthSession> apps;
    private final List<LauncherProvider> entries;
    private final String appId;
    private final Drawable icon;
    private final String label;
    private LoginState state;
}
