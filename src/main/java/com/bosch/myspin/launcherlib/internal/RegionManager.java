package com.bosch.myspin.launcherlib.internal;

import android.content.Context;
import android.util.Log;

import com.bosch.myspin.keyboardlib.CloudException2;
import com.bosch.myspin.keyboardlib.CloudServiceProvider;
import com.bosch.myspin.keyboardlib.LiveServiceFactory;
import com.bosch.myspin.keyboardlib.UnsupportedRegionException;
import com.bosch.myspin.keyboardlib.WhitelistProvider;
import com.bosch.myspin.launcherlib.AppRepository;
import com.bosch.myspin.launcherlib.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the regions from the whitelist service and stores and validates the preferred region.
 */
class RegionManager {
	
    private Context appContext;
    private CloudServiceProvider cloudService;

    RegionManager(Context context) {
        // Holds the application context so the manager does not retain a shorter-lived context
        // passed in.
        this.appContext = context.getApplicationContext();
        this.cloudService = LiveServiceFactory.getInstance(appContext);
    }

    /**
     * Get all available Regions.
     * @return A List of available Regions, or {@code null} if they could not be loaded
     */
    List<Region> getRegions() {
        // Stays null when the cloud call fails, which distinguishes failure from an empty region
        // list.
        List<Region> result = null;
        try {
            List<com.bosch.softtec.cloud.client.sdk.myspin.common.Region> cloudRegions = cloudService
                    .getService(WhitelistProvider.class).getRegions();
            result = new ArrayList<Region>();
            for (com.bosch.softtec.cloud.client.sdk.myspin.common.Region cloudRegion : cloudRegions) {
                result.add(new RegionImpl(cloudRegion));
            }
        } catch (CloudException2 e) {
            Log.e("MS-LL:RegionManager", "Can not get regions from WhitelistService due to a CloudException", e);
        }
        
        return result;
    }

    /**
     * Sets the specified Region as the currently active region. 
     * All applications will get reloaded according to the newly set Region.
     * 
     * @param newRegion new region to use (must not be {@code null})
     * @throws UnsupportedRegionException if the Region could not be validated
     */
    synchronized void setCurrentRegion(Region newRegion) throws UnsupportedRegionException {
        try {
            // The old region is read before the new one is stored so an actual change can be
            // detected.
            Region oldRegion = getCurrentRegion();

            // Validation runs before the write, so an invalid region leaves the stored preference
            // untouched.
            validateRegion(newRegion);

            LauncherPreferences.getInstance(appContext).setPreferredRegion(newRegion.getIsoCode());

            // The service is notified and the app list reloaded only when the region actually
            // changes.
            if (!newRegion.equals(oldRegion)) {
                LiveServiceFactory.getInstance(appContext).onRegionChanged(oldRegion, newRegion);

                AppListManager alm = AppListManager.getInstance(appContext);
                alm.loadAppList();
                alm.postNotification(AppRepository.AppListEventType.UPDATE);
            }
        } catch (UnsupportedRegionException e) {
            Log.w("MS-LL:RegionManager", "setCurrentRegion: tried to set invalid region:", e);
            throw e;
        }
    }

    /**
     * Validates the given region. A validation means that the region must be one of the regions
     * available from the whitelist service.
     *
     * @param regionToValidate the region to validate
     * @throws UnsupportedRegionException the region-exception
     */
    private synchronized void validateRegion(final Region regionToValidate) throws UnsupportedRegionException {

        List<Region> regions = getRegions();
        if (regions == null || !regions.contains(regionToValidate)) {
            throw new UnsupportedRegionException(regionToValidate);
        }
    }

    /**
     * Validates the region stored in the preferences.
     *
     * @throws UnsupportedRegionException if the stored region is not supported
     */
    synchronized void restoreRegion() throws UnsupportedRegionException {
        final String isoCode = LauncherPreferences.getInstance(appContext).getPreferredRegion();
        try {
            // An ISO code that RegionImpl rejects with IllegalArgumentException is reported as an
            // unsupported region.
            validateRegion(new RegionImpl(isoCode));
        }
        catch (IllegalArgumentException e) {
            throw new UnsupportedRegionException("The region ISO-Code: (" + isoCode + ") is not supported.", e);
        }
    }

    synchronized RegionImpl getCurrentRegion() {
        RegionImpl s = null;
        String isoCode = LauncherPreferences.getInstance(appContext).getPreferredRegion();
        // With no stored ISO code there is no current region, and null is returned.
        if (isoCode != null) {
            s = new RegionImpl(isoCode);
        }
        return s;

    }


}
