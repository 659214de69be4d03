package com.bosch.myspin.launcherlib;

import android.app.Activity;
import android.content.Intent;

import com.bosch.myspin.keyboardlib.UnsupportedRegionException;
import com.bosch.myspin.keyboardlib.UnavailableWhitelistException;
import com.bosch.myspin.keyboardlib.NewsException;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;

import java.util.List;

/**
 * Access to the launcher functionality.
 */
public interface LauncherService {

    /** Callback for handling events concerning {@link AppInfo} */
    interface AppListListener {

        /**
         * Called with the whole list of {@link AppInfo} after the list changed.
         *
         * @param newList the new list.
         */
        void onAppListChanged(List<AppInfo> newList);
    }

    /** The possible reason for the connection to be blocked */
    enum ConnectionBlockReason {
        /** There is currently no active connection. */
        NOT_CONNECTED,
        /** Blocked to avoid maloperation. */
        BLOCKED_TO_AVOID_MALOPERATION,
        /** The app is not installed. */
        APP_NOT_INSTALLED,
        /** The user has rejected the connection. */
        REJECTED_BY_USER
    }

    /**
     * Status for a single feature.
     *
     * @see #getAudioStatus()
     * @see #getKeyboardStatus()
     * @see #getBluetoothStatus()
     * @see #getPhoneStatus()
     * @see #getVoiceStatus()
     * @see #getMediaStatus()
     * @see #getNavigationStatus()
     */
    enum AppStatus {
        /** The feature is enabled. */
        ENABLED,
        /** The feature is disabled by the user. */
        USER_DISABLED,
        /** The feature is not available in the current region. */
        UNAVAILABLE_IN_CURRENT_REGION,
        /** The feature is not available. */
        UNAVAILABLE
    }

    /**
     * Handler deciding whether a connection is blocked and reacting on blocked connections.
     */
    interface BlockHandler {

        /**
         * Called when a connection request is detected.
         *
         * @param connectionIntent the connection intent
         *
         * @return true to block, false to allow the connection
         */
        boolean shouldBlock(Intent connectionIntent);

        /**
         * Called when the connection is blocked.
         *
         * @param reason the reason why the connection is blocked.
         */
        void onBlocked(ConnectionBlockReason reason);
    }

    /**
     * Handler for errors reported by the launcher.
     */
    interface ErrorHandler {

        /** The reasons for the error. */
        enum ErrorType {
            /** The app is not compatible with the cloud service. */
            CLOUD_SERVICE_COMPATIBILITY,
            /** The usage has expired. */
            USAGE_EXPIRED
        }

        /**
         * Reaction on a message.
         *
         * @param message as string
         */
        void onMessage(String message);

        /**
         * Reaction on an exception.
         *
         * @param exception as Throwable
         */
        void onException(Throwable exception);

        /**
         * Reaction on a result.
         *
         * @param result as boolean
         */
        void onResult(boolean result);

        /**
         * Reaction on an error type.
         *
         * @param errorType as {@link ErrorType}
         */
        void onErrorType(ErrorType errorType);
    }

    /**
     * Current state of the block screen.
     */
    MySpinConnectionState getBlockScreen();

    /**
     * Call this for every instance of your {@link Activity} in {@link Activity#onStart()}.
     *
     * @param activity Instance of calling {@link Activity}
     */
    void onStart(Activity activity);

    /**
     * Call this for every instance of your {@link Activity} in {@link Activity#onResume()}.
     *
     * @param activity Instance of calling {@link Activity}
     */
    void onResume(Activity activity);

    /**
     * Call this for every instance of your {@link Activity} in {@link Activity#onPause()}.
     *
     * @param activity Instance of calling {@link Activity}
     */
    void onPause(Activity activity);

    /**
     * Call this for every instance of your {@link Activity} in {@link Activity#onStop()}.
     *
     * @param activity Instance of calling {@link Activity}
     */
    void onStop(Activity activity);

    /**
     * Call this for every instance of your {@link Activity} in {@link Activity#onDestroy()}.
     *
     * @param activity Instance of calling {@link Activity}
     */
    void onDestroy(Activity activity);

    /**
     * Add a new activity to the launcher.
     *
     * @param activity the {@link Activity} to add
     */
    void attach(Activity activity);

    /**
     * Add a new activity to the launcher with an intent.
     *
     * @param activity the {@link Activity} to add
     * @param intent   an {@link Intent}
     */
    void attachWithIntent(Activity activity, Intent intent);

    /**
     * Add a new activity to the launcher with {@link ErrorHandler}.
     *
     * @param activity the {@link Activity} to add
     * @param handler  an {@link ErrorHandler}
     * @see ErrorHandler
     */
    void attachWithListener(Activity activity, ErrorHandler handler);

    /**
     * Remove your activity from the launcher.
     *
     * @param activity the {@link Activity} to remove
     */
    void detach(Activity activity);

    /**
     * To get the app list.
     *
     * @return An {@link AppRepository} reference
     * @see AppRepository
     */
    AppRepository getAppList() throws WrappedKeyboardException;

    /**
     * To get the app list.
     *
     * @return An {@link AppRepository} reference
     * @throws WrappedKeyboardException if no valid region is set yet
     */
    AppRepository getAppRegistry() throws WrappedKeyboardException;

    /** To get current region. */
    Region getCurrentRegion();

    /** To get all supported regions as a list of {@link Region}. */
    List<Region> getRegionList();

    /**
     * Set the current region.
     *
     * @param region the {@link Region}
     * @see Region
     */
    void setRegion(Region region) throws UnsupportedRegionException, NewsException;

    /**
     * Registers a {@link ConnectionStateListener} used to listen for connection events.
     *
     * @param connectionStateListener the listener to add
     */
    void addConnectionListener(ConnectionStateListener connectionStateListener);

    /**
     * Unregisters a {@link ConnectionStateListener} from connection events.
     *
     * @param connectionStateListener the listener to remove
     */
    void removeConnectionListener(ConnectionStateListener connectionStateListener);

    /**
     * Sets the block handler.
     *
     * @param blockHandler the interface to listen to the block callbacks.
     */
    void addBlockHandler(BlockHandler blockHandler);

    /**
     * Used to get the current provider.
     *
     * @return the current provider as {@link AppDescriptor}
     * @see AppDescriptor
     */
    AppDescriptor getCurrentProvider();

    /**
     * Used to get all registered providers.
     *
     * @return list of registered providers
     * @see AppDescriptor
     */
    List<AppDescriptor> getProviders();

    /**
     * Used to select a provider.
     *
     * @param provider as {@link AppDescriptor}
     * @see AppDescriptor
     */
    void selectProvider(AppDescriptor provider) throws UnavailableWhitelistException, NewsException;

    /** Will check if there is an active connection. */
    boolean isConnected();

    /**
     * Access settings.
     *
     * @return the settings instance
     */
    LauncherSettings getSettings();

    /**
     * Access user app preferences.
     *
     * @return the {@link AppSelection}
     */
    AppSelection getPreferences();

    /**
     * Show the block screen with the given configuration.
     *
     * @param mySpinConnectionState the block screen configuration
     */
    void showBlockScreen(BlockScreenConfiguration mySpinConnectionState) throws IllegalArgumentException;

    /**
     * Checks whether the device is supported.
     *
     * @return true if the device is supported
     */
    boolean isDeviceSupported();

    /**
     * Launch an app on the connected head unit. The {@link BlockHandler} starts the launch intent or is told why
     * the app is blocked.
     *
     * @param app the {@link AppInfo}
     */
    void launchApp(AppInfo app);

    FileQueue getConnectionInfo() throws WrappedKeyboardException;

    /**
     * Return an app status.
     *
     * @return the {@link AppStatus}
     * @see AppStatus
     */
    AppStatus getAudioStatus();

    /**
     * Return an app status.
     *
     * @return the {@link AppStatus}
     * @see AppStatus
     */
    AppStatus getKeyboardStatus();

    /**
     * Return an app status.
     *
     * @return the {@link AppStatus}
     * @see AppStatus
     */
    AppStatus getBluetoothStatus();

    AppStatus getWifiStatus();

    /**
     * Enable the usage data transmission.
     *
     * @return the {@link AppStatus} afterwards
     */
    AppStatus enableKeyboard();

    /**
     * Disable the usage data transmission.
     *
     * @return the {@link AppStatus} afterwards
     */
    AppStatus disableKeyboard();

    AppStatus getNotificationStatus();

    /**
     * Return an app status.
     *
     * @return the {@link AppStatus}
     * @see AppStatus
     */
    AppStatus getPhoneStatus();

    /**
     * Return an app status.
     *
     * @return the {@link AppStatus}
     * @see AppStatus
     */
    AppStatus getVoiceStatus();

    /**
     * Return an app status.
     *
     * @return the {@link AppStatus}
     * @see AppStatus
     */
    AppStatus getMediaStatus();

    /**
     * Return an app status.
     *
     * @return the {@link AppStatus}
     * @see AppStatus
     */
    AppStatus getNavigationStatus();
}
