/*
 * Static store of login requests, written by the car-side web apps and read, pruned and
 * acknowledged by the phone screens. Every method locks on the class, so the list and the pending
 * flag change together. The flag set by setLoginRequests stays set until clearPendingChanges,
 * whatever happens to the list.
 */
package com.bosch.myspin.myspinui;

import android.app.Activity;
import android.content.Context;

import com.bosch.myspin.keyboardlib.LoginRequest;
import com.bosch.myspin.keyboardlib.MySpinLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The login requests web apps made on the car screen, kept for the phone screens, which offer the
 * logins once the car is disconnected.
 */
public final class LauncherProviders {

    private static final List<LoginRequest> requests = new ArrayList<>();

    /** true if requests came in since the phone screens last took them up. */
    private static boolean pendingChanges;

    private LauncherProviders() {
    }

    /**
     * Stores the login requests of a web app, replacing its earlier ones.
     *
     * @param loginRequests the requests of one web app
     * @param activity the activity of the web app
     */
    public static synchronized void setLoginRequests(List<LoginRequest> loginRequests, Activity activity) {
        // Replacement goes by launcher app: every stored request whose app matches any of the new
        // requests is removed first. Example: stored [A1, B1] with new [A2, A3] gives [B1, A2,
        // A3].
        for (LoginRequest request : loginRequests) {
            Iterator<LoginRequest> iterator = requests.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getLauncherApp().equals(request.getLauncherApp())) {
                    iterator.remove();
                }
            }
        }
        requests.addAll(loginRequests);
        // An empty list removes nothing and leaves the flag unchanged.
        if (!loginRequests.isEmpty()) {
            pendingChanges = true;
        }
        MySpinLogger.logDebug(MySpinLogger.LogCategory.UI, "LauncherProviders/setLoginRequests: "
                + loginRequests.size() + " from " + activity.getClass().getSimpleName());
    }

    /**
     * @return the stored login requests.
     */
    public static synchronized List<LauncherProvider> getProviders(Context context) {
        // Returns a copy, so callers can iterate without holding the lock while the store changes.
        return new ArrayList<LauncherProvider>(requests);
    }

    /**
     * Drops the requests whose login is done.
     */
    public static synchronized void reload(Context context) {
        Iterator<LoginRequest> iterator = requests.iterator();
        while (iterator.hasNext()) {
            // Requests that are no longer enabled count as done and are removed in place through
            // the iterator.
            if (!iterator.next().isEnabled()) {
                iterator.remove();
            }
        }
    }

    /**
     * @return true if requests came in since {@link #clearPendingChanges(Context)}.
     */
    public static synchronized boolean hasPendingChanges() {
        return pendingChanges;
    }

    /**
     * Marks the stored requests as taken up by the phone screens.
     */
    public static synchronized void clearPendingChanges(Context context) {
        pendingChanges = false;
    }
}
