package com.bosch.myspin.launcherlib;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.bosch.myspin.keyboardlib.KeyboardRuntimeException;
import com.bosch.myspin.keyboardlib.KeyboardStateException;
import com.bosch.myspin.keyboardlib.PendingIntentFactory;
import com.bosch.myspin.launcherlib.internal.LauncherStateListener;
import com.bosch.myspin.launcherlib.internal.MySpinLauncherController;
import com.bosch.myspin.serversdk.LauncherStatus;
import com.bosch.myspin.serversdk.ServerSdk;

import java.util.Objects;

/**
 * Singleton. It allows only private constructor access.
 * <p>
 * Entry point for the launcher library.
 * <p>
 * Provides methods for {@link LauncherService} registration.
 */
public final class LauncherManager {
    /**
     * Non-null exactly between register() and unregister(). isRegistered() and getLauncher() rely
     * on this.
     */
    private MySpinLauncherController launcherInstance;
    private Application application;
    /**
     * Null until setStateSetter() is called or setLauncherState() installs the ServerSdk default.
     */
    private LauncherStateListener stateSetter;

    /**
     * Register your Application and the needed Notification so the {@link LauncherService} can run.
     *
     * @param application Application of the app
     * @param notification notification to be used by the launcher
     * @throws KeyboardRuntimeException if an application is already registered
     */
    public synchronized void register(Application application, Notification notification) {
        // Registering a second time without unregister() throws, even with the same Application.
        if (this.application != null) {
            throw new KeyboardRuntimeException(
                    "You can't register two applications as Launcher.");
        }
        // The null checks run before any field is assigned, so a failed call leaves the manager
        // unregistered.
        Objects.requireNonNull(application, "You can't register a Launcher without an Application.");
        Objects.requireNonNull(notification, "You can't register a Launcher without a Notification.");
        this.application = application;
        // The controller gets the application context, not the Application object itself.
        launcherInstance = new MySpinLauncherController(application.getApplicationContext(), notification);
        this.application.registerComponentCallbacks(launcherInstance);
    }

    /**
     * Create pending intent used for notification.
     *
     * @param mContext context
     * @return an {@link PendingIntent}.
     */
    public static PendingIntent createPendingIntent(Context mContext) {
        return PendingIntentFactory.create(mContext);
    }

    /**
     * Unregister the Launcher.
     * In case the {@link Application} is not registered, it will throw a {@link KeyboardStateException}
     *
     * @throws KeyboardStateException if no application is registered
     */
    public synchronized void unregister() {
        if (this.application == null) {
            throw new KeyboardStateException(
                    "You have to register your Application before using this.");
        }
        // This must run before launcherInstance is cleared, so the same callbacks object that was
        // registered is removed.
        this.application.unregisterComponentCallbacks(launcherInstance);
        application = null;
        launcherInstance = null;
    }

    /**
     * Get {@link LauncherService} API to access all Launcher methods.
     *
     * @return {@link LauncherService} class.
     * @see LauncherService
     * @throws KeyboardStateException if no application is registered
     */
    public LauncherService getLauncher() throws KeyboardStateException {
        if (this.launcherInstance == null) {
            throw new KeyboardStateException(
                    "You have to register your Application before using this.");
        }
        return this.launcherInstance;
    }

    /**
     * Check the state of the Launcher.
     *
     * Returns <code>true</code> if the Launcher is registered, <code>false</code>, if not.
     *
     * @return boolean Status of the Launcher.
     */
    public boolean isRegistered() {
        return launcherInstance != null;
    }

    /**
     * Sets the receiver of the launcher state.
     *
     * @param stateSetter state receiver
     */
    void setStateSetter(LauncherStateListener stateSetter) {
        this.stateSetter = stateSetter;
    }

    /**
     * Set the state of the launcher.
     *
     * @param state of the launcher
     */
    public void setLauncherState(LauncherVisibility state) {
        // With no setter present, calls go to ServerSdk from now on. The default stays installed
        // after the first call.
        if (stateSetter == null) {
            setStateSetter(LauncherManager::sendServerState);
        }
        // A null state throws NullPointerException here.
        stateSetter.setLauncherState(state.getServerState());
    }

    private static void sendServerState(LauncherStatus.Visibility state) {
        ServerSdk.getInstance().setLauncherState(state);
    }

    /**
     * The state of the launcher.
     */
    public enum LauncherVisibility {
        /**
         * Not visible.
         */
        NOT_VISIBLE {
            @Override
            public LauncherStatus.Visibility getServerState() {
                return LauncherStatus.Visibility.NotVisible;
            }
        },
        /**
         * Visible first.
         */
        VISIBLE_FIRST {
            @Override
            public LauncherStatus.Visibility getServerState() {
                return LauncherStatus.Visibility.VisibleFirst;
            }
        },
        /**
         * Visible other.
         */
        VISIBLE_OTHER {
            @Override
            public LauncherStatus.Visibility getServerState() {
                return LauncherStatus.Visibility.VisibleOther;
            }
        };

        /**
         * Each constant maps to exactly one LauncherStatus.Visibility sent to the server.
         */
        abstract LauncherStatus.Visibility getServerState();
    }

    /**
     * Holder idiom: the instance is created on the first getInstance() call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final LauncherManager instance = new LauncherManager();
    }

    private LauncherManager() {
    }

    /**
     * Get singleton instance.
     *
     * @return The {@link LauncherManager} instance.
     */
    public static LauncherManager getInstance() {
        return InstanceHolder.instance;
    }
}
