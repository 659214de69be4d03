package com.bosch.myspin.disconnected.launcher;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.MySpinApplication;
import com.bosch.myspin.keyboardlib.NewsException;
import com.bosch.myspin.keyboardlib.UnavailableWhitelistException;
import com.bosch.myspin.keyboardlib.UnsupportedRegionException;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppDescriptor;
import com.bosch.myspin.launcherlib.AppRepository;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.Region;
import com.bosch.myspin.launcherlib.UpdateResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A helper class for managing the region, whitelist/blacklist and receipt of next console application list.
 *
 * This is a singleton class. Use {@link #getInstance()} to get its instance.
 */
public class RegionWhitelistManager {

    /**
     * The holder class creates the single instance on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final RegionWhitelistManager INSTANCE = new RegionWhitelistManager();
    }

    interface Callback {
        void onRegionNotSupported();
        void onUpdateError();
    }

    private Callback callback;
    /**
     * Listeners wait here for the next update result. The first result other than ALREADY_RUNNING
     * is delivered to all of them, and then the list is cleared.
     */
    private List<AppRepository.UpdateResultListener> pendingListeners = new ArrayList<>();

    /**
     * Getter for the instance to access.
     * @return instance reference as defined at {@link #getInstance()}
     */
    public static RegionWhitelistManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private RegionWhitelistManager() {
    }

    /**
     * Sets preferred region on the launcher.
     * Region impacts the content of the application list (whitelist). If the region is not supported, callback is
     * notified. If the region changed, an update of the application list is requested.
     *
     * @param region preferred region that will be set.
     * @param context context to be used for the update request
     */
    public void setRegion(@NonNull final Region region, @NonNull final Context context) {
        // The old region is read before setRegion so a change can be detected. An update is still
        // requested when setRegion threw, as long as the requested region differs from the old
        // one.
        final Region oldRegion = LauncherManager.getInstance().getLauncher().getCurrentRegion();

        try {
            final LauncherService launcher = LauncherManager.getInstance().getLauncher();
            launcher.setRegion(region);
        } catch (final UnsupportedRegionException ignored) {
            // The field is copied to a local so a removeCallback between the null check and the
            // call cannot null it.
            final Callback callback = this.callback;
            if (callback != null) {
                callback.onRegionNotSupported();
            }
        } catch (final NewsException e) {
            Log.w("MySpin:AppListRegion", "Region could not be set: " + e.getMessage());
        }

        if (oldRegion == null || !oldRegion.equals(region)) {
            requestUpdate(false, context, null);
        }
    }

    /**
     * Sets the requested {@code whitelist} as whitelist of {@link LauncherService} and accesses
     * current region. If current region is not supported, a callback is made via {@link Callback#onRegionNotSupported()}.
     * If {@code whitelist} is not supported, no further callback is issued.
     *
     * @param whitelist whitelist to be used by the launcher
     * @param context context of the caller
     * @return {@code true} if whitelist was set.
     */
    public boolean setWhitelist(final AppDescriptor whitelist, final Context context) {
        try {
            final LauncherService launcher = LauncherManager.getInstance().getLauncher();
            launcher.selectProvider(whitelist);

            final Region region = launcher.getCurrentRegion();
            // After a provider switch, the current region may be missing from the new provider's
            // list. The callback is told, but the whitelist still counts as set.
            final List<Region> regions = launcher.getRegionList();
            if (regions == null || !regions.contains(region)) {
                if (callback != null) {
                    callback.onRegionNotSupported();
                }
            }
            return true;
        } catch (final UnavailableWhitelistException | NewsException ignored) {
            Log.w("MySpin:AppListRegion", "Whitelist could not be set: " + ignored.getMessage());
            return false;
        }
    }

    /**
     * This method initiates update of actual application list.
     * If {@code forceUpdate} is true, the update is requested regardless of the time of the last update. If it is
     * false, the update is only requested if the last update is older than one day. In both cases {@link AppSettings}
     * must allow for updates.
     *
     * The given {@code listener} is notified of the result of the update.
     *
     * @param forceUpdate if {@code true}, the application list will be updated regardless of the last update.
     *                    If {@code false} update depends on last update and user's settings.
     * @param context context to be used for requesting new application list
     * @param listener a callback to be notified on received update result
     * @return whether Update was requested
     */
    public boolean requestUpdate(final boolean forceUpdate, final Context context, final AppRepository.UpdateResultListener listener) {
        final AppSettings settings = AppSettings.getInstance(context);
        final long lastUpdate = settings.getLastAppListUpdate();
        // One day is 86,400,000 ms. A stored value of 0 makes any current time count as more than
        // a day ago, so an update is required.
        final boolean updatedMoreThanADayAgo = System.currentTimeMillis() - lastUpdate > TimeUnit.DAYS.toMillis(1);
        final boolean updateIsAllowed = !settings.isAppListUpdateDisabled();
        final boolean updateIsRequired = forceUpdate || updatedMoreThanADayAgo;
        if (updateIsAllowed && updateIsRequired) {
            try {
                if (listener != null) {
                    // The caller's listener is queued before the internal listener is registered,
                    // so it is already present when a result arrives.
                    pendingListeners.add(listener);
                }
                // forceUpdate also decides error reporting: only forced updates pass ERROR on to
                // the callback.
                final RegionUpdateListener internalListener = new RegionUpdateListener(forceUpdate);
                LauncherManager.getInstance().getLauncher().getAppList().addUpdateListener(internalListener);
                return true;
            } catch (final WrappedKeyboardException ignored) {
                final Callback callback = this.callback;
                if (callback != null) {
                    callback.onUpdateError();
                }
            }
        }
        return false;
    }

    /**
     * @return interface for {@link AppRepository}.
     */
    public AppRepository getLauncherService() {
        // Returns null when the app list is unavailable, so callers must check.
        try {
            return LauncherManager.getInstance().getLauncher().getAppList();
        } catch (final WrappedKeyboardException e) {
            final Callback callback = this.callback;
            if (callback != null) {
                callback.onRegionNotSupported();
            }
        }
        return null;
    }

    /**
     * @param callback callback to be notified on errors
     */
    void setCallback(final Callback callback) {
        this.callback = callback;
    }

    /**
     * Remove the callback if {@code callback} is registered.
     * @param callback callback that should be deleted
     */
    void removeCallback(final Callback callback) {
        // The callback is cleared only if it is the same instance. An old owner removing itself
        // cannot drop a newer owner's callback.
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    /**
     * Handles the results of an application list update and forwards them to the pending listeners.
     * The forceErrorCallback flag decides whether the callback is told about update errors.
     */
    private class RegionUpdateListener implements AppRepository.UpdateResultListener {

        private boolean forceErrorCallback;

        /**
         * Constructor for RegionUpdateListener.
         *
         * @param forceErrorCallback
         *         A flag that determine if an error callback will be performed
         */
        private RegionUpdateListener(final boolean forceErrorCallback) {
            this.forceErrorCallback = forceErrorCallback;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onUpdateResult(final UpdateResult resultCode) {
            switch (resultCode) {
                case ALREADY_RUNNING:
                    // ALREADY_RUNNING neither notifies nor clears pending listeners. They wait for
                    // the result of the update already running.
                    return;
                case ERROR:
                    if (callback != null && forceErrorCallback) {
                        callback.onUpdateError();
                    }
                    break;
                case CURRENT_REGION_NOT_SUPPORTED:
                    if (callback != null) {
                        callback.onRegionNotSupported();
                    }
                    break;
                case NO_CHANGES:
                case CHANGES:
                    // The timestamp is saved only for NO_CHANGES and CHANGES. After errors, the
                    // next unforced request still sees the old time and tries again.
                    AppSettings.getInstance(MySpinApplication.getAppContext()).setLastAppListUpdate(System.currentTimeMillis());
                    break;
                default:
                    break;
            }
            // Every pending listener gets this result, including those queued by other requests,
            // and each is notified only once.
            for (final AppRepository.UpdateResultListener listener : pendingListeners) {
                listener.onUpdateResult(resultCode);
            }
            pendingListeners.clear();
        }
    }
}
