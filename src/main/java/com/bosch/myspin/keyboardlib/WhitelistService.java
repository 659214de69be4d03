/*
 * Keeps the app whitelist: on activation it picks either the stored or the integrated whitelist
 * and gives it to a WhitelistCache, which answers region, region data and category queries.
 * requestUpdate hands one query at a time to a single-thread executor that runs run(), which asks
 * the server for changes, merges them, downloads icons, saves the result as a pending update and
 * reports through the waiting callback. applyUpdate later commits that pending update to storage
 * and the cache and deletes icon files the new whitelist no longer names. The public queries call
 * checkActive first, and the constructor initializes WhitelistStorage before anything reads it.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.softtec.cloud.client.sdk.myspin.common.Region;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class WhitelistService extends AbstractService implements WhitelistProvider, Runnable {

    private static final Logger2 logger = LoggerProvider.getLogger("WhitelistService");
    private final WhitelistConfig config;
    private ExecutorService executor;
    /**
     * Non-null while an update runs: requestUpdate sets it with compareAndSet so only one request
     * gets in, run's finally clears it, and applyUpdate refuses to work while it is set.
     */
    private final AtomicReference<ResultCallback> pendingCallback;
    private final File iconsDir;
    /**
     * Written on the executor thread in run and read in its finally block; volatile makes the
     * latest result visible across threads.
     */
    private volatile UpdateResult lastResult;
    private volatile WhitelistQuery query;
    private WhitelistCache cache;

    /**
     * validate runs first, so WhitelistStorage.init never sees a missing key or path. Icons live
     * under the storage path, e.g. "/data/wl" gives "/data/wl/icons".
     */
    public WhitelistService(WhitelistConfig ownConfig) throws InvalidConfigException {
        config = ownConfig;
        config.validate();

        WhitelistStorage.init(ownConfig.getStorageKey(), ownConfig.getStoragePath());
        iconsDir = new File(ownConfig.getStoragePath() + File.separator + "icons");
        cache = new WhitelistCache(iconsDir);
        pendingCallback = new AtomicReference<>(null);
        clientInfo = new ClientInfo();
    }

    @Override
    public void activate(ServiceConfig serviceConfig) {
        super.activate(serviceConfig);
        // Any failure to read either whitelist becomes an IllegalStateException, so activation
        // fails instead of leaving the cache empty. The executor is created only after the cache
        // holds a whitelist.
        try {
            Whitelist whitelist = loadWhitelist();
            cache.setWhitelist(whitelist);
        }  catch (ThriftException | IOException e) {
            throw new IllegalStateException("Couldn't initialize cache: " + e.getMessage(), e);
        }

        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Stops this service.
     */
    @Override
    public void deactivate() {
        // Lets a running update finish for up to five seconds, then interrupts it; an interrupt
        // while waiting also forces shutdown and restores the thread's interrupt flag.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                logger.warn("Timeout while trying to deactivate Whitelist Service.");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        super.deactivate();
    }

    /**
     * Reads the integrated whitelist and compares it with the whitelist which is already stored.
     *
     * @return the whitelist to use.
     * @throws IOException
     *             when reading the given stream fails.
     * @throws ThriftException
     *             when the whitelist can't be deserialized.
     */
    private Whitelist loadWhitelist() throws IOException, ThriftException {
        // The bundled asset is always read, even when a stored whitelist exists, because the
        // choice below compares the two.
        Whitelist integratedList = WhitelistStorage.readWhitelist(
                client.getContext().getAssets().open(config.getAssetIdentifier()));

        if (WhitelistStorage.hasCurrent()) {
            try {
                Whitelist currentWhitelist = WhitelistStorage.loadCurrent();
                // A newer integrated revision replaces the stored file, e.g. integrated revision 5
                // against stored 3 gives the integrated list.
                if (integratedList.getRevision() > currentWhitelist.getRevision()) {
                    WhitelistStorage.deleteCurrent();
                    WhitelistStorage.saveCurrent(integratedList);
                    return integratedList;
                }
                // The stored whitelist has an older version: take over the integrated version and reset the revision.
                if (currentWhitelist.getVersion().compareTo(integratedList.getVersion()) < 0) {
                    logger.trace("Current whitelist version is older than the integrated. migrate it from integrated whitelist.");
                    currentWhitelist.setRevision(0L);
                    currentWhitelist.setVersion(integratedList.getVersion());
                    WhitelistStorage.deleteCurrent();
                    WhitelistStorage.saveCurrent(currentWhitelist);
                }
                return currentWhitelist;
            } catch (IOException e) {
                // An unreadable stored whitelist is deleted and control falls through to return
                // the integrated one.
                WhitelistStorage.deleteCurrent();
                logger.debug("Current whitelist is broken, deleting it.", e);
            }
        }
        return integratedList;
    }

    @Override
    public void run() {
        try {
            if (client.isOnline()) {
                clientInfo.setRegionCode(query.getRegion().getIsoCode());
                WhitelistRequestBody whitelistRequestBody = new WhitelistRequestBody();
                whitelistRequestBody.setName(query.getName());
                // The cached revision is sent only when the query's name and the customer match
                // the cached whitelist; otherwise revision 0 is sent, so a revision from a
                // different list is never reused.
                if (query.getName().equals(cache.getWhitelist().getName())
                        && customer.equals(cache.getWhitelist().getCustomer())) {
                    whitelistRequestBody.setRevision(cache.getWhitelist().getRevision());
                } else {
                    logger.debug("Requesting whitelist with different name/customer.");
                    whitelistRequestBody.setRevision(0L);
                }
                whitelistRequestBody.setClientInfo(clientInfo);
                ServiceRequest request = buildRequest(whitelistRequestBody, "whitelist");
                ByteBuffer buffer = client.send(request);

                Whitelist newWhitelist = new Whitelist();
                WhitelistUtil.deserialize(buffer.array(), newWhitelist);
                // Code 0 is handled as changes, code 120 as no changes, and any other code is
                // thrown with its message and reported through the RuntimeException handler below.
                int status = newWhitelist.getStatus().getCode();
                switch (status) {
                    case 0:
                        // The merged result is saved only as a pending update; the current
                        // whitelist and cache stay unchanged until applyUpdate commits it.
                        Whitelist merged = WhitelistUtil.mergeWhitelists(cache.getWhitelist(), newWhitelist);
                        downloadIcons(WhitelistUtil.getWhitelistAppNames(merged));
                        WhitelistStorage.saveUpdate(merged);
                        lastResult = new UpdateResult(UpdateStatus.CHANGES, WhitelistStorage.getLastUpdateDate());
                        break;
                    case 120:
                        lastResult = new UpdateResult(UpdateStatus.NO_CHANGES, WhitelistStorage.getLastUpdateDate());
                        break;
                    default:
                        throw new RuntimeException("status " + newWhitelist.getStatus().getCode() + ": "
                                + newWhitelist.getStatus().getMessage());
                }
            } else {
                // Being offline is reported through the RuntimeException handler below as
                // CLIENT_CONNECTION_ERROR.
                throw new RuntimeException("No internet connection.");
            }
        } catch (ClientConnectionException e) {
            // A connection failure resets the client but leaves the update file alone, while the
            // other failures below delete any pending update.
            lastResult = new UpdateResult(UpdateStatus.CLIENT_CONNECTION_ERROR, WhitelistStorage.getLastUpdateDate());
            client.resetConnection();
        } catch (ServiceException | ThriftException | InterruptedException | RuntimeException e) {
            logger.debug("Whitelist update process failed: " + e.getMessage(), e);
            WhitelistStorage.deleteUpdate();
            lastResult = new UpdateResult(UpdateStatus.CLIENT_CONNECTION_ERROR, WhitelistStorage.getLastUpdateDate());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            logger.debug("Whitelist update process failed: " + e.getMessage(), e);
            WhitelistStorage.deleteUpdate();
            lastResult = new UpdateResult(UpdateStatus.IO_ERROR, WhitelistStorage.getLastUpdateDate());
        } finally {
            // Clearing the callback before invoking it frees the slot, so the callback may itself
            // start the next request.
            pendingCallback.getAndSet(null).onResult(lastResult);
        }
    }

    /**
     * Downloads the icons for the given app names.
     *
     * @param appNames
     *            the app names of all apps that are in the whitelist.
     */
    private void downloadIcons(Set<String> appNames) throws ThriftException, InterruptedException, IOException {
        // mkdirs returns false when the directory already exists, hence the second check.
        if (!iconsDir.mkdirs() && !iconsDir.isDirectory()) {
            throw new IOException("Couldn't create directory " + iconsDir);
        }
        // One count per app name: existing non-empty files count down at once, and the rest go to
        // IconDownloadCallback with the latch and success flag. With three names and one icon
        // present, the wait covers two downloads.
        final CountDownLatch countDownLatch = new CountDownLatch(appNames.size());
        final AtomicBoolean success = new AtomicBoolean(true);
        for (String appName : appNames) {
            File appIcon = new File(iconsDir, appName);
            // A name that resolves outside the icons directory, such as one containing "..",
            // aborts before any request is sent.
            if (!isInsideDirectory(iconsDir, appIcon)) {
                throw new IOException("Invalid icon file name " + appName);
            }
            if (appIcon.isFile() && appIcon.length() > 0) {
                countDownLatch.countDown();
            } else {
                IconRequest iconRequest = new IconRequest(
                        query.getName(), appName, clientInfo);
                ServiceRequest request = new ServiceRequest(iconRequest.toBytes(), "fileservice");
                client.sendAsync(request, new IconDownloadCallback(appIcon, countDownLatch,
                        success));
            }
        }
        // Times out after two minutes or fails if any download reported failure; either case
        // throws an IOException.
        if (!countDownLatch.await(2, TimeUnit.MINUTES) || !success.get()) {
            throw new IOException("Some icon downloads failed.");
        }
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // The trailing separator keeps a sibling such as "icons2" from passing as inside "icons".
        String basePath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Serializes the body; the extension selects the service endpoint the request is sent to.
     */
    private ServiceRequest buildRequest(ThriftStruct<?, ?> body, String extension) throws ThriftException {
        byte[] httpBody = StructSerializer.serialize(body);
        return new ServiceRequest(httpBody, extension);
    }

    @Override
    public void requestUpdate(ResultCallback callback, WhitelistQuery wlQuery) throws IllegalStateException {

        checkActive();

        // A missing query, name or region is answered at once on the caller's thread with
        // WRONG_PARAMETERS and nothing is queued.
        if (wlQuery == null || wlQuery.getName() == null
                || wlQuery.getRegion() == null) {
            callback.onResult(new UpdateResult(UpdateStatus.WRONG_PARAMETERS, WhitelistStorage.getLastUpdateDate()));
            return;
        }

        // Only the caller that wins the compare-and-set stores its query and schedules run; any
        // concurrent caller gets ALREADY_RUNNING synchronously.
        if (pendingCallback.compareAndSet(null, callback)) {
            query = wlQuery;
            executor.execute(this);
        } else {
            callback.onResult(new UpdateResult(UpdateStatus.ALREADY_RUNNING, WhitelistStorage.getLastUpdateDate()));
        }
    }

    @Override
    public void applyUpdate() throws IllegalStateException, ThriftException, IOException {
        checkActive();
        if (config.isUpdateAllowed()) {
            if (pendingCallback.get() == null) {
                // With no pending update, nothing happens.
                if (WhitelistStorage.hasUpdate()) {
                    Whitelist newWhitelist = WhitelistStorage.loadUpdate();
                    // An update with a lower version than the cached whitelist is deleted and
                    // rejected; an equal or higher version is committed.
                    if (cache.getWhitelist().getVersion().compareTo(newWhitelist.getVersion()) > 0) {
                        WhitelistStorage.deleteUpdate();
                        throw new ThriftException("Not applying whitelist update, because it has older version.");
                    }
                    WhitelistStorage.commitUpdate();
                    cache.setWhitelist(newWhitelist);
                    logger.info("Whitelist update has been applied.");
                    // These are the app names of the newly applied whitelist; any icon file whose
                    // name is not among them is deleted.
                    final Set<String> oldWhitelistedIconUrls = WhitelistUtil.getWhitelistAppNames(newWhitelist);
                    for (File item : iconsDir.listFiles()) {
                            if (item.isFile() && !oldWhitelistedIconUrls.contains(item.getName())) {
                                item.delete();
                            }
                    }
                }
            } else {
                throw new IllegalStateException("Cannot apply update while request is running.");
            }
        } else {
            throw new IllegalStateException("Whitelist update is not allowed.");
        }
    }

    @Override
    public RegionData getRegionData(Region region) throws IllegalStateException {
        checkActive();
        RegionData regionData;
        try {
            regionData = cache.getRegionData(region, config.getAndroidVersion());
        } catch (IOException e) {
            // The icon files are broken: reload the whitelist and try again.
            try {
                // Reached when the cache's icon hash check fails. Deleting the stored whitelist
                // makes loadWhitelist fall back to the integrated one before the second lookup.
                WhitelistStorage.deleteCurrent();
                Whitelist whitelist = loadWhitelist();
                cache.setWhitelist(whitelist);
                regionData = cache.getRegionData(region, config.getAndroidVersion());
            } catch (ThriftException | IOException cacheException) {
                throw new IllegalStateException("Couldn't initialize cache: " + e.getMessage(), cacheException);
            }
        }
        return regionData;
    }

    @Override
    public List<Region> getRegions() throws IllegalStateException {
        checkActive();
        List<Region> regions = cache.getRegions(config.getAndroidVersion(), getLanguage());
        // The cache returns its own list, so sorting here also reorders the cached list.
        Collections.sort(regions, new Region.RegionComparator());
        return regions;
    }

    @Override
    public Set<AppCategory> getCategories(Region region) throws IllegalStateException {
        checkActive();
        Set<AppCategory> apps = cache.getAppsForRegion(region, config.getAndroidVersion());
        // A region with no entry in the cache map yields an empty set rather than null.
        return apps != null ? apps : new HashSet<AppCategory>();
    }
}
