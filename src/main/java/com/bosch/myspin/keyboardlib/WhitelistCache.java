package com.bosch.myspin.keyboardlib;

import com.bosch.softtec.cloud.client.sdk.myspin.common.Language;
import com.bosch.softtec.cloud.client.sdk.myspin.common.Region;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Lazily built views of a single Whitelist. setWhitelist drops them all, and files on disk are
 * never touched here.
 */
public class WhitelistCache {

    private static final Logger2 logger = LoggerProvider.getLogger("CacheHandler");
    private volatile List<Region> regions;
    private volatile Whitelist whitelist;
    private volatile RegionData selectedRegion;
    private volatile Map<Region, Set<AppCategory>> appsByRegion;
    private final File iconsDir;

    public WhitelistCache(File iconsDir) {
        this.iconsDir = iconsDir;
    }

    /**
     * 
     * @return the current whitelist which is used for reading data from this cache.
     */
    public Whitelist getWhitelist() {
        return whitelist;
    }

    /**
     * Sets the whitelist which will be used for reading data from this cache. This will clear all in memory cache data
     * of this instance. It does not clear the files on disk.
     * 
     * @param whitelist
     *            the new whitelist
     */
    public void setWhitelist(Whitelist whitelist) {
        this.whitelist = whitelist;
        regions = null;
        selectedRegion = null;
        appsByRegion = null;
    }

    /**
     * Gets the region data for the given region.
     * 
     * @param region
     *            the region.
     * @param androidVersion
     *            the android version.
     * @return the region data.
     * @throws IOException
     *             if app icon files are corrupted.
     */
    public RegionData getRegionData(Region region, String androidVersion) throws IOException {

        // Only the last requested region is kept, and asking for a different region rebuilds it.
        // Icon files are verified on every call, even when the data was cached.
        Region selectedRegionRegion = null;
        if (selectedRegion != null) {
            selectedRegionRegion = selectedRegion.getRegion();
        }
        if (selectedRegion == null || !selectedRegionRegion.equals(region)) {
            selectedRegion = findRegionList(region, androidVersion);
        }
        // Null when the region has no list or no apps. It is returned as null.
        if (selectedRegion != null) {
            verifyFiles(selectedRegion.getApps());
        }
        return selectedRegion;
    }

    /**
     * @param appInfos
     *            the apps to verify.
     * @throws IOException
     *             if app icon files are corrupted.
     */
    private void verifyFiles(List<WhitelistApp> appInfos) throws IOException {
        for (WhitelistApp appInfo : appInfos) {
            for (AppIcon appIcon : new AppIcon[] {appInfo.getIcon(), appInfo.getLargeIcon()}) {
                if (appIcon != null) {
                    if (appIcon.getUrl().startsWith("file://")) {
                        String hash = appIcon.getUrl().substring(appIcon.getUrl().lastIndexOf('/') + 1);
                        final File iconFile = FileUtil.toFile(appIcon.getUrl());
                        if (!FileUtil.hasHash(iconFile, hash)) {
                            String actualHash = FileUtil.computeHash(iconFile);
                            FileUtil.delete(iconFile);
                            throw new InvalidHashException("Retrieved File " + iconFile + " has an invalid hash! Expected: " + hash
                                    + " - Actual: " + actualHash);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a list of all regions available in the whitelist.
     * 
     * @param androidVersion
     *            the android version.
     * @param language
     *            the language for localizing the names of the regions.
     * @return a list of available regions.
     */
    public List<Region> getRegions(String androidVersion, Language language) {
        // Built for the first androidVersion and language passed in. Later calls with other
        // arguments get the same list until setWhitelist.
        if (regions == null) {
            regions = loadRegions(androidVersion, language);
        }
        return regions;
    }

    /**
     * @param androidVersion
     *            the android version.
     * @param language
     *            the language for localizing the names of the regions.
     * @return the regions
     */
    private List<Region> loadRegions(String androidVersion, Language language) {
        // Region throws IllegalArgumentException for an unusable ISO code, and such regions are
        // skipped.
        Whitelist compatibleWhitelist = filterWhitelist(whitelist, androidVersion);
        List<Region> regionList = new ArrayList<>();
        for (Region2 regionData : compatibleWhitelist.getRegions()) {
            try {
                Region region = new Region(regionData.getIsoCode());
                // Country name in the given language. For example, language "de" with region "FR"
                // gives "Frankreich".
                region.setLocalizedName(new Locale(language.getIsoCode(), region.getIsoCode())
                        .getDisplayCountry());
                regionList.add(region);
            } catch (IllegalArgumentException e) {
                logger.warn("Wrong region in current whitelist found - ignoring this region");
            }
        }
        return regionList;
    }

    /**
     * Filters the apps of the given whitelist that are not compatible with the android version and return an adapted
     * whitelist.
     * 
     * @param whitelist
     *            a {@link Whitelist}.
     * @param androidVersion
     *            the android version.
     * @return the adapted whitelist.
     */
    private Whitelist filterWhitelist(Whitelist whitelist, String androidVersion) {
        Whitelist adaptedWhitelist = new Whitelist(whitelist);
        List<Integer> incompatibleApps = findIncompatibleApps(androidVersion, adaptedWhitelist);
        // Regions and categories are replaced only if some app is incompatible. Otherwise the copy
        // is returned as is.
        if (!incompatibleApps.isEmpty()) {
            adaptedWhitelist.setRegions(removeIncompatibleRegionApps(adaptedWhitelist,
                    incompatibleApps));
            adaptedWhitelist.setCategories(removeIncompatibleCategories(adaptedWhitelist,
                    incompatibleApps));
        }
        return adaptedWhitelist;
    }

    /**
     * Finds apps IDs of apps that are not compatible with the given android version.
     * 
     * @param androidVersion
     *            the android version.
     * @param whiteList
     *            the whitelist with the apps.
     * @return the list of incompatible apps.
     */
    private List<Integer> findIncompatibleApps(String androidVersion, Whitelist whiteList) {
        List<Integer> incompatibleAppIds = new ArrayList<>();
        if (whiteList.getApps() != null) {
            for (UpdatedApp appMetaData : whiteList.getApps()) {
                // Apps without a blacklist are always compatible. An unparseable blacklist is
                // logged and the app is kept.
                if (appMetaData.getMetaData().isSetOsVersionBlacklist()) {
                    OsVersionBlacklist versionBlacklist = null;
                    try {
                        versionBlacklist = new OsVersionBlacklist(appMetaData.getMetaData()
                                .getOsVersionBlacklist());
                    } catch (ParseException e) {
                        logger.warn("Wrong OS version blacklist format: '{}'",
                                appMetaData.getMetaData().getOsVersionBlacklist());
                    }
                    if (versionBlacklist != null
                            && versionBlacklist.matches(androidVersion)) {
                        logger.debug("App with id '{}' not compatible with Android {}.",
                                appMetaData.getMetaData().getId(), androidVersion);
                        incompatibleAppIds.add(appMetaData.getMetaData().getId());
                    }
                }
            }
        }
        return incompatibleAppIds;
    }

    /**
     * Removes the apps that are not compatible with the android version from regions.
     * 
     * @param whitelist
     *            a {@link Whitelist}.
     * @param incompatibleAppIds
     *            IDs of the apps that are not compatible.
     * 
     * @return a set of compatible regions.
     */
    private Set<Region2> removeIncompatibleRegionApps(Whitelist whitelist, 
                                                      List<Integer> incompatibleAppIds) {
        Set<Region2> compatibleRegions = new HashSet<>();
        if (whitelist.getRegions() != null) {
            for (Region2 regionData : whitelist.getRegions()) {
                // A region left with no apps, or one that had none to begin with, is dropped. The
                // result is a Set, so region order is not kept.
                regionData.getAppIds().removeAll(incompatibleAppIds);
                if (!regionData.getAppIds().isEmpty()) {
                    compatibleRegions.add(regionData);
                }
            }
        }
        return compatibleRegions;
    }

    /**
     * Removes the apps that are not compatible with the android version from categories.
     * 
     * @param whitelist
     *            a {@link Whitelist}.
     * @param incompatibleAppIds
     *            IDs of the apps that are not compatible.
     * 
     * @return a set of compatible categories.
     */
    private Set<Category> removeIncompatibleCategories(Whitelist whitelist, 
                                                       List<Integer> incompatibleAppIds) {
        Set<Category> compatibleCategories = new HashSet<>();
        if (whitelist.getCategories() != null) {
            for (Category category : whitelist.getCategories()) {
                // Categories without app ids are dropped, as are those emptied by the filter.
                if (!category.isSetAppIds() || category.getAppIdsSize() < 1) {
                    logger.warn("Found a category '{}' which contains no apps! Maybe a server bug?!",
                            category.getName());
                    continue;
                }
                Set<Integer> appIds = category.getAppIds();
                appIds.removeAll(incompatibleAppIds);
                if (!appIds.isEmpty()) {
                    compatibleCategories.add(category);
                }
            }
        }
        return compatibleCategories;
    }

    /**
     * Returns a list of all app categories that have apps for the given region.
     * 
     * @param region
     *            the region.
     * @param androidVersion
     *            the android version.
     * @return a list of all app categories that have apps for the region
     */
    public Set<AppCategory> getAppsForRegion(Region region, String androidVersion) {
        // Built for the first androidVersion passed in, like the regions list.
        if (appsByRegion == null) {
            appsByRegion = buildAppsByRegion(androidVersion);
        }
        return appsByRegion.get(region);
    }

    /**
     * @param androidVersion
     *            the android version.
     * @return a mapping for regions to apps
     */
    private Map<Region, Set<AppCategory>> buildAppsByRegion(String androidVersion) {
        Whitelist compatibleWhitelist = filterWhitelist(whitelist, androidVersion);
        Map<Region, Set<AppCategory>> appsByRegion = new HashMap<>();
        // With no categories the map stays empty, so getAppsForRegion returns null for every
        // region.
        if (!whitelist.isSetCategories()) { // No categories available in whitelist
            return appsByRegion;
        }

        for (Category category : compatibleWhitelist.getCategories()) {
            if (!category.isSetAppIds() || category.getAppIdsSize() < 1) {
                logger.warn("Found a category '{}' which contains no apps! Maybe a server bug?!",
                        category.getName());
                continue;
            }
            // Once any category has apps, every valid region gets a key, possibly with an empty
            // set. A category is added only to regions whose app ids contain one of its apps.
            for (int appId : category.getAppIds()) {
                for (Region2 regionData : compatibleWhitelist.getRegions()) {
                    try {
                        Region region = new Region(regionData.getIsoCode());
                        if (!appsByRegion.containsKey(region)) {
                            appsByRegion.put(region, new HashSet<AppCategory>());
                        }
                        if (regionData.getAppIds().contains(appId)) {
                            appsByRegion.get(region).add(
                                    new AppCategory(category.getName(), parseNames(category.getLocalizedNames())));
                        }
                    } catch (IllegalArgumentException e) {
                        logger.warn("Wrong region in current whitelist found - ignoring this region");
                    }
                }
            }
        }
        return appsByRegion;
    }

    /**
     * Gets the data for the given region.
     * 
     * @param region
     *            the region.
     * @param androidVersion
     *            the android version.
     * @return the region data, <code>null</code> if no region list found.
     */
    private RegionData findRegionList(Region region, String androidVersion) {
        List<Integer> appIds = null;
        RegionData regionData = null;
        Whitelist compatibleWhiteList = filterWhitelist(whitelist, androidVersion);
        // The first region with a case-insensitively matching ISO code and at least one app wins.
        for (Region2 regionList : compatibleWhiteList.getRegions()) {
            if (regionList.getIsoCode().equalsIgnoreCase(region.getIsoCode())
                    && regionList.getAppIdsSize() > 0) {
                appIds = regionList.getAppIds();
                regionData = new RegionData(
                        new Region(regionList.getIsoCode()));
                break;
            }
        }

        if (appIds != null) {
            // Apps follow the region's id order. Ids without metadata are skipped.
            for (int appId : appIds) {
                for (UpdatedApp appMetaData : compatibleWhiteList.getApps()) {
                    if (appId == appMetaData.getMetaData().getId()) {
                        regionData.addApp(toAppInfo(appMetaData));
                        break;
                    }
                }
            }
        } else {
            logger.warn("No region-list for region '{}' found.", region.getIsoCode());
        }
        return regionData;
    }

    /**
     * @param appMetaData
     *            the app meta data
     * @return the app information transfer object
     */
    private WhitelistApp toAppInfo(UpdatedApp appMetaData) {
        WhitelistApp appInfo = new WhitelistApp();
        appInfo.setAppKey(appMetaData.getMetaData().getAppKey());
        // An explicit app type wins. Otherwise the type comes from the Android info's virtual
        // flag, and an app without Android info is native.
        if (appMetaData.getMetaData().getAppType() != null) {
            appInfo.setType(AppType.findByValue(appMetaData
                    .getMetaData().getAppType().getValue()));
        } else {
            appInfo.setType(appMetaData.getMetaData().getAndroidInfo() != null
                    && appMetaData.getMetaData().getAndroidInfo().isVirtual() ? AppType.VIRTUAL
                    : AppType.NATIVE);
        }
        appInfo.setName(appMetaData.getMetaData().getName());
        appInfo.setDescription(appMetaData.getMetaData().getDescription());
        appInfo.setVendor(appMetaData.getMetaData().getVendor());
        appInfo.setPriority(appMetaData.getMetaData().getPriority());
        if (appMetaData.getMetaData().getWebsite() != null) {
            appInfo.setWebsite(appMetaData.getMetaData().getWebsite());
        }
        appInfo.setLocalizedNames(parseNames(appMetaData.getMetaData().getLocalizedNames()));
        appInfo.setLocalizedDescriptions(parseNames(appMetaData.getMetaData().getLocalizedDescriptions()));
        if (appMetaData.getMetaData().getAndroidInfo() != null) {
            appInfo.setPackageName(appMetaData.getMetaData().getAndroidInfo().getPackageName());
            appInfo.setMainActivity(appMetaData.getMetaData().getAndroidInfo().getMainActivity());
            appInfo.setVirtual(appMetaData.getMetaData().getAndroidInfo().isVirtual());
        }
        appInfo.setNavigation(appMetaData.getMetaData().isNavigation());

        if (appMetaData.getMetaData().getTagsSize() > 0) {
            appInfo.setTags(new ArrayList<>(appMetaData.getMetaData()
                    .getTags()));
        } else {
            appInfo.setTags(new ArrayList<String>());
        }

        String appIconBaseUrl;
        if (appMetaData.getMetaData().isIconBundled()) {
            appIconBaseUrl = "asset://";
        } else {
            appIconBaseUrl = "file://" + iconsDir + File.separator;
        }
        // A hash is attached only when both the icon and its hash are set.
        if (appMetaData.getMetaData().isSetIcon() && appMetaData.getMetaData().isSetIconHash()) {
            appInfo.setIcon(new AppIcon(appIconBaseUrl + appMetaData.getMetaData().getIcon(),
                    appMetaData.getMetaData().getIconHash()));
        } else if (appMetaData.getMetaData().isSetIcon()) {
            appInfo.setIcon(new AppIcon(appIconBaseUrl + appMetaData.getMetaData().getIcon()));
        }
        if (appMetaData.getMetaData().isSetLargeIcon() && appMetaData.getMetaData().isSetLargeIconHash()) {
            appInfo.setLargeIcon(new AppIcon(appIconBaseUrl + appMetaData.getMetaData().getLargeIcon(),
                    appMetaData.getMetaData().getLargeIconHash()));
        } else if (appMetaData.getMetaData().isSetLargeIcon()) {
            appInfo.setLargeIcon(new AppIcon(appIconBaseUrl + appMetaData.getMetaData().getLargeIcon()));
        }

        appInfo.setAppState(appMetaData.getAppState());

        appInfo.setAllowedVehicles(new HashSet<VehicleInfo>());
        if (appMetaData.getMetaData().getAllowedVehicles() != null) {
            for (AllowedVehicle allowedVehicle : appMetaData
                    .getMetaData().getAllowedVehicles()) {
                appInfo.getAllowedVehicles()
                        .add(new VehicleInfo(allowedVehicle.getBrand(), allowedVehicle.getModel()));
            }
        } else {
            appInfo.setAllowedVehicles(new HashSet<VehicleInfo>());
        }

        // Uses the unfiltered list, so every category listing this app id is included.
        if (whitelist.isSetCategories()) {
            for (Category category : whitelist.getCategories()) {
                if (!category.isSetAppIds()
                        || !category.getAppIds()
                                .contains(appMetaData.getMetaData().getId())) {
                    continue;
                }
                appInfo.getCategories().add(
                        new AppCategory(category.getName(), parseNames(category.getLocalizedNames())));
            }
        }
        // Web config and OAuth providers are read only for WEB apps.
        if (AppType.WEB.equals(appInfo.getType())) {
            appInfo.setWebConfig(
                    new WebAppConfig(appMetaData.getMetaData()
                            .getWebConfig().getStartUrl(), appMetaData.getMetaData().getWebConfig().getDomain(), appMetaData
                            .getMetaData().getWebConfig().getUserAgent(), appMetaData.getMetaData().getWebConfig()
                            .getTimeout()));
            appInfo.setAccount(appMetaData.getMetaData().getWebConfig().getUsername(),
                    appMetaData.getMetaData().getWebConfig().getPassword());
            Set<OAuthProvider> oAuthProviders = appMetaData.getMetaData().getOAuthProviders();
            if (oAuthProviders != null) {
                Set<OAuthProviderInfo> oauthProviders = new HashSet<>();
                for (OAuthProvider oAuthProvider : oAuthProviders) {
                    oauthProviders.add(new OAuthProviderInfo(oAuthProvider.getId(), oAuthProvider.getName(),
                            oAuthProvider.getClientId(), oAuthProvider.getAuthorizationUrl(), oAuthProvider.getTokenUrl(),
                            oAuthProvider.getRedirectUri(), oAuthProvider.getScope(), oAuthProvider.getRevokeTokenUrl()));
                }
                appInfo.setOAuthProviders(oauthProviders);
            }
        }
        return appInfo;
    }

    /**
     * Parses the given set of I18n names to a map
     * 
     * @param names
     *            the names that should be parsed to a map.
     * @return the map
     */
    private Map<String, String> parseNames(Set<I18nName> names) {
        Map<String, String> nameMap = new HashMap<>();
        if (names != null) {
            for (I18nName name : names) {
                // Entries with variant "traditional" are skipped. A later entry for the same
                // language overwrites an earlier one, so set iteration order decides which wins.
                if (!"traditional".equals(name.getVariant())) {
                    nameMap.put(name.getLanguage(), name.getText());
                }
            }
        }
        return nameMap;
    }

}
