package com.bosch.myspin.keyboardlib;

import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for merging a stored whitelist with an update and for listing the icon files it needs.
 */
public class WhitelistUtil extends BaseWhitelistHandler {

    private static final Logger2 LOG = LoggerProvider.getLogger("WhitelistThriftTool");

    /**
     * Returns the icon and tile names of all apps in a whitelist whose icon
     * is not integrated.
     *
     * @param whitelist the whitelist to read the apps from
     */
    public static Set<String> getWhitelistAppNames(Whitelist whitelist) {
        // Names shared by several apps appear once, because the result is a set.
        Set<String> result = new HashSet<>();
        for (UpdatedApp uApp : whitelist.getUpdatedApps()) {
            AppInfo appInfo = uApp.getAppInfo();
            if (!appInfo.isIntegratedIcon()) {
                result.add(appInfo.getIcon());
                result.add(appInfo.getTile());
            }
        }
        return result;
    }

    /**
     * Updates a current whitelist with apps from an update list
     *
     * @param currentWl
     *            the current whitelist
     * @param updatedWl
     *            the list to update with
     * @return a merged whitelist containing only the apps listed in the
     *         regions of the updated whitelist.
     *
     *         If the customer or whitelist name differs from the current
     *         whitelist, the update is returned as it is, with the
     *         availability time of all its apps set to the current time.
     */
    public static Whitelist mergeWhitelists(Whitelist currentWl, Whitelist updatedWl) {
        // updatedWl must carry a customer and a whitelist name, since equals is called on them. In
        // this branch the update's own app objects are changed in place.
        if (!updatedWl.getCustomer().equals(currentWl.getCustomer()) || !updatedWl.getWhitelistName().equals(currentWl.getWhitelistName())) {
            LOG.logMessage("Using updated whitelist because customer/whitelist name is different from current.");
            for (UpdatedApp updatedApp : updatedWl.getUpdatedApps()) {
                updatedApp.setAvailableSince(System.currentTimeMillis());
            }
            return updatedWl;
        }

        // Struct info comes from the current whitelist. Every other field comes from the update.
        Whitelist resultWl = new Whitelist();
        resultWl.setRegionLists(updatedWl.getRegionLists());
        resultWl.setStructInfo(currentWl.getStructInfo());
        resultWl.setLastUpdated(updatedWl.getLastUpdated());
        resultWl.setResponseInfo(updatedWl.getResponseInfo());
        resultWl.setWhitelistName(updatedWl.getWhitelistName());
        resultWl.setCustomer(updatedWl.getCustomer());
        resultWl.setCategories(updatedWl.getCategories());

        //the apps of the update list are mapped by id for easier access
        SparseArray<UpdatedApp> updateApps = new SparseArray<>();
        // If two updated apps share an id, the later put wins. Which one is later depends on
        // HashSet iteration order.
        if (updatedWl.isSetUpdatedApps()) {
            for (UpdatedApp app : updatedWl.getUpdatedApps()) {
                updateApps.put(app.getAppInfo().getId(), app);
            }
        }
        // This holds every current app, including those no longer listed in any region. The region
        // filter below drops those.
        SparseArray<UpdatedApp> carriedApps = carryOverApps(updateApps, currentWl.getUpdatedApps());

        // Only ids listed in the update's regions survive. An id that is found in neither map is
        // dropped without notice.
        Set<UpdatedApp> allRegionApps = collectRegionApps(carriedApps, updateApps, resultWl.getRegionLists());
        resultWl.setUpdatedApps(allRegionApps);

        return resultWl;
    }

    /**
     * Takes updates from the update list and carries over the rest of the
     * apps from the current list.
     *
     * @param updateApps
     *            the updated apps mapped by id
     * @param currentApps
     *            the apps of the current whitelist
     * @return a map of id to the app. An app that is also in the update list
     *         is taken from there but keeps the availability time of the
     *         current app; its icon stays integrated only if the current
     *         icon was integrated and icon and tile did not change.
     */
    private static SparseArray<UpdatedApp> carryOverApps(SparseArray<UpdatedApp> updateApps, Set<UpdatedApp> currentApps) {
        SparseArray<UpdatedApp> carriedApps = new SparseArray<UpdatedApp>();
        for (UpdatedApp uApp : currentApps) {
            UpdatedApp updatedApp = updateApps.get(uApp.getAppInfo().getId());
            if (updatedApp != null) {
                // The integrated flag survives only when icon and tile are unchanged. Otherwise
                // getWhitelistAppNames lists this app's files again.
                if (uApp.getAppInfo().isIntegratedIcon() && uApp.getAppInfo().getIcon().equals(updatedApp.getAppInfo().getIcon()) && uApp.getAppInfo().getTile().equals(updatedApp.getAppInfo().getTile())) {
                    // This sets the flag on the update's own AppInfo, so updatedWl is modified
                    // too.
                    updatedApp.getAppInfo().setIntegratedIcon(true);
                } else {
                    updatedApp.getAppInfo().setIntegratedIcon(false);
                }
                UpdatedApp newApp = new UpdatedApp(updatedApp);
                // The app keeps its original availability time, so an update does not make it look
                // new. The time is set on newApp, not on updatedApp.
                newApp.setAvailableSince(uApp.getAvailableSince());
                carriedApps.put(updatedApp.getAppInfo().getId(), newApp);
            } else {
                carriedApps.put(uApp.getAppInfo().getId(), new UpdatedApp(uApp));
            }
        }
        return carriedApps;
    }

    /**
     * Aggregates the apps found in a set of regions.
     *
     * @param carriedApps
     *            apps carried over from the current whitelist, mapped by id
     * @param updateApps
     *            apps of the update list, mapped by id
     * @param newRegions
     *            regions whose apps are collected
     * @return apps set
     */
    private static Set<UpdatedApp> collectRegionApps(SparseArray<UpdatedApp> carriedApps, SparseArray<UpdatedApp> updateApps, Set<Region2> newRegions) {
        // An id listed in several regions yields one app.
        Set<Integer> allIds = new HashSet<Integer>();

        for (Region2 reg : newRegions) {
            if (reg.getApps() != null) {
                allIds.addAll(reg.getApps());
            } else {
                LOG.logFormatted("Got null for the following region's app list: {}", reg);
            }
        }

        Set<UpdatedApp> result = new HashSet<UpdatedApp>();
        // Carried apps are checked first, so an existing app keeps its carried entry and
        // availability time.
        for (int id : allIds) {
            UpdatedApp uApp = carriedApps.get(id);
            if (uApp != null) {
                result.add(uApp);
            } else {
                // Reached only for ids that are not in the current whitelist. The update's app
                // object is modified and returned directly.
                uApp = updateApps.get(id);
                if (uApp != null) {
                    // apps that are new to the whitelist get the current time
                    uApp.setAvailableSince(System.currentTimeMillis());
                    result.add(uApp);
                }
            }
        }
        return result;
    }

    /**
     * Reads whitelist from the InputStream
     *
     * @param inStream the JSON whitelist
     * @return the parsed whitelist
     * @throws IOException if reading or parsing fails
     */
    public static Whitelist readWhitelist(InputStream inStream) throws IOException {
        // The stream is closed when this returns or throws.
        return WhitelistParser.parseWhitelist(inStream);
    }
}
