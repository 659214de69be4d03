package com.bosch.myspin.launcherlib.internal;

import android.content.Context;
import android.util.Log;

import com.bosch.myspin.keyboardlib.CloudConfiguration;
import com.bosch.myspin.keyboardlib.CloudServiceProvider;
import com.bosch.myspin.keyboardlib.LiveServiceFactory;
import com.bosch.myspin.keyboardlib.UnavailableWhitelistException;
import com.bosch.myspin.keyboardlib.UnsupportedRegionException;
import com.bosch.myspin.launcherlib.AppRepository;

import java.util.ArrayList;
import java.util.List;

class WhitelistManager {


    private Context appContext;
    private CloudServiceProvider cloudService;

    WhitelistManager(Context context) {
        this.appContext = context;
        this.cloudService = LiveServiceFactory.getInstance(appContext);

    }

    List<WhitelistEntry> getWhitelists() {
        // Returns a copy, so callers may modify the list.
        return new ArrayList<WhitelistEntry>(CloudConfiguration.getInstance(appContext).getWhitelists());
    }

    /**
     * Returns the currently active whitelist
     * @return the currently active whitelist
     */
    synchronized WhitelistEntry getCurrentWhitelist() {
        WhitelistEntry current = null;
        WhitelistEntry fallback = null;
        String wlName = LauncherPreferences.getInstance(appContext).getCurrentWhitelist();
        // The fallback is the whitelist whose name equals the configured client secret.
        String defaultWlName = CloudConfiguration.getInstance(appContext).getClientSecret();
        for (WhitelistEntry entry : getWhitelists()) {
            // Because of else-if, an entry matching both names counts as the stored one.
            if (entry.getName().equals(wlName)) {
                current = entry;
            } else if (entry.getName().equals(defaultWlName)) {
                fallback = entry;
            }
        }

        // The stored whitelist takes precedence over the fallback.
        if (current != null) {
            return current;
        }
        if (fallback != null) {
            return fallback;
        }
        // Thrown when neither the stored name nor the default name matches any configured
        // whitelist.
        throw new RuntimeException("No default whitelist defined!");
    }

    /**
     * Changes the currently active whitelist to be the passed in one.
     *
     * @param newWhitelist the newly selected whitelist
     * @throws UnavailableWhitelistException if the whitelist is not one of the available ones
     */
    synchronized void setCurrentWhitelist(WhitelistEntry newWhitelist) throws
            UnavailableWhitelistException
    {
        // Read before storing so a change can be detected; this also throws if no whitelist
        // resolves.
        WhitelistEntry oldWhitelist =  getCurrentWhitelist();

        // isValidWhitelist uses full equality, so name, label and version must all match a
        // configured entry.
        if (!isValidWhitelist(newWhitelist)) {
            Log.w("MS-LL:WhitelistManager",
                    "setCurrentWhitelist(): Invalid whitelist " + newWhitelist.getName());
            throw new UnavailableWhitelistException(newWhitelist);
        }

        LauncherPreferences.getInstance(appContext).setCurrentWhitelist(newWhitelist.getName());

        if (!newWhitelist.equals(oldWhitelist)) {
            // Unloading, region restore and app reload happen only when the whitelist actually
            // changes.
            cloudService.unloadWhitelist();
            try {
                RegionManager rm = new RegionManager(appContext);
                // An unsupported stored region skips the app list reload and update notification
                // without rethrowing.
                rm.restoreRegion();

                AppListManager alm = AppListManager.getInstance(appContext);
                alm.loadAppList();
                alm.postNotification(AppRepository.AppListEventType.UPDATE);
            } catch (UnsupportedRegionException e) {
                //nop
            }
        }
    }

    /**
     * Checks that the passed in whitelist is one of the currently valid ones
     * @param whitelist the candidate whitelist
     * @return <code>true</code> if it is valid, <code>false</code> otherwise
     */
    private synchronized boolean isValidWhitelist(WhitelistEntry whitelist) {
        for (final WhitelistEntry entry: getWhitelists()) {
            if (entry.equals(whitelist)) {
                return true;
            }
        }
        return false;
    }

}
