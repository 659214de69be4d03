/*
 * Configures and starts the cloud service and hands out service instances. The first getService
 * call configures the cloud from CloudConfiguration, the current region and app data and then
 * starts it; a failed configuration is remembered so it is not retried until a region change
 * involving China resets the flags. Each service type is registered with ServiceConfig on its
 * first request and recorded in serviceClasses, and later requests for a recorded type return the
 * service without registering again. A shared lock guards serviceClasses and registration, while
 * startCloudService and onRegionChanged synchronize on the instance. Whitelist registration
 * requires a SHA-256 checksum of the bundled asset to match a value from the resources.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.bosch.myspin.launcherlib.Region;
import com.bosch.myspin.launcherlib.ResourceIds;
import com.bosch.myspin.launcherlib.internal.RegionImpl;
import com.bosch.myspin.launcherlib.internal.WhitelistEntry;
import com.bosch.myspin.launcherlib.internal.cloud.analytics.AnalyticsEvent;
import com.bosch.myspin.launcherlib.internal.cloud.analytics.AnalyticsTransmitterService;
import com.bosch.myspin.launcherlib.internal.cloud.analytics.LastCrashEventLoader;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.AnalyticsService;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.AnalyticsServiceConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides methods for configuring and configured {@link LiveService}s.
 *
 */
public class LiveServiceFactory implements CloudServiceProvider {

    /**
     * Created lazily by getInstance; reset works on it only once it exists.
     */
    private static volatile LiveServiceFactory instance;
    /**
     * Shared monitor for serviceClasses and for registering and unregistering services with
     * ServiceConfig.
     */
    private static final Object lock = new Object();

    /**
     * Service types currently registered with ServiceConfig; membership decides whether getService
     * returns directly or registers first.
     */
    private List<Class<? extends LiveService>> serviceClasses = new ArrayList<>();
    /**
     * Lifecycle flags: configured is set once ServiceConfig accepted the configuration,
     * configFailed once it rejected it, which blocks further attempts, and started once
     * ServiceConfig.start ran.
     */
    private volatile boolean started;
    private volatile boolean configured;
    private volatile boolean configFailed;
    private Context appContext;

    private LiveServiceFactory(final Context context) {
        appContext = context.getApplicationContext();
        // Logging is set up once, when the instance is created.
        configureLogging();
    }

    /**
     * Singleton access method.
     *
     * @param context The context to use
     * @return the singleton instance of the LiveServiceFactory
     */
    public static CloudServiceProvider getInstance(final Context context) {
        // The first context creates the factory; later contexts are ignored.
        if (instance == null) {
            instance = new LiveServiceFactory(context);
        }
        return instance;
    }

    private void configureLogging() {
        try {
            File baseDirectory = appContext.getExternalFilesDir(null);
            // Log files go to myspin/logs/services.log below the app's external files directory.
            String logDirectory = baseDirectory + File.separator + "myspin" + File.separator + "logs" + File.separator;
            String version = ServiceConfig.getInstance().getVersion();
            LoggerConfigurator
                    .setupFileLogging(logDirectory + "services.log", version, Build.VERSION.RELEASE);
            LoggerConfigurator.setupLogcatLogging();

        } catch (IOException e) {
            Log.e("MS-LL:LiveServiceFact.", "IO exception occurs during configuration of file logging", e);
        }
    }

    /**
     * Returns a new instance of a {@link LiveService} with the given type. If the requested service
     * isn't supported by service, a CloudServiceException is thrown.
     *
     * @param clazz type of service
     *
     * @throws CloudRequestException if the cloud service is not started
     * @throws CloudServiceException if the requested {@link LiveService} can't be started
     *
     */
    @Override
    public <T extends LiveService> T getService(final Class<T> clazz) throws CloudException2 {
        // Configuration and start happen lazily here, so the first request pays for them; started
        // stays false if configuration failed, which leads to the exception below.
        startCloudService();

        if (!started) {
            throw new CloudRequestException("CloudService not started. See previous log messages.");
        }

        synchronized (lock) {
            // Every request re-checks whether any service is enabled and switches ServiceConfig
            // accordingly, so user settings changed since the last call take effect.
            if (CloudServiceAvailability.isAnyServiceEnabled(appContext)) {
                ServiceConfig.getInstance().enableServices();
            } else {
                ServiceConfig.getInstance().disableServices();
            }

            // A type that is already registered is returned without registering it again.
            if (serviceClasses.contains(clazz)) {
                return ServiceConfig.getInstance().getService(clazz);
            }

            // Whitelist registration is attempted whatever the user setting is, while analytics
            // and news are registered only when fully enabled; a disabled service therefore stays
            // unregistered and triggers the exception below.
            if (WhitelistProvider.class.equals(clazz)) {
                enableWhitelistService();
            } else if (AnalyticsService.class.equals(clazz)) {
                if (CloudServiceAvailability.isServiceEnabled(AnalyticsService.class, appContext)) {
                    enableAnalyticsService();
                }
            } else if (NewsService.class.equals(clazz)) {
                if (CloudServiceAvailability.isServiceEnabled(NewsService.class, appContext)) {
                    enableNewsService();
                }
            }

            // An unsupported class or a service that was not enabled ends here, so callers get
            // CloudServiceException rather than a null.
            if (!serviceClasses.contains(clazz)) {
                throw new CloudServiceException(
                        "The LiveService " + clazz.getSimpleName() + " could not be activated.");
            }

            return ServiceConfig.getInstance().getService(clazz);
        }
    }

    /**
     * Repeated calls after a successful configure and start do nothing; after a failed
     * configuration it neither reconfigures nor starts.
     */
    private synchronized void startCloudService() {
        if (!configured && !configFailed) {
            // Service configuration
            configureCloudService();
        }

        // start runs only after a successful configure, and only once until onRegionChanged clears
        // started.
        if (!started && configured) {
            ServiceConfig.getInstance().start();

            started = true;
        }
    }

    private void configureCloudService() {
        CloudConfiguration cloudConfiguration = CloudConfiguration.getInstance(appContext);

        // the cloud needs a valid region and url
        RegionImpl region = ControllerAccess.getControllerImpl().getCurrentRegionImpl();
        // Without a current region, configuration falls back to a region built from "GB" so the
        // URL list can still be chosen.
        if (region == null) {
            region = new RegionImpl("GB");
        }

        LiveServiceConfig liveServiceConfig = new LiveServiceConfig(appContext);
        liveServiceConfig.setEnabled(CloudServiceAvailability.isAnyServiceEnabled(appContext));
        liveServiceConfig.setRegionUrls(cloudConfiguration.getRegionStrings(region));
        liveServiceConfig.setClientId(cloudConfiguration.getClientId());
        liveServiceConfig.setCloudEnabled(cloudConfiguration.isCloudEnabled());
        liveServiceConfig.setParameter(ResourceIds.ColorIds.cloudColor, "cloudcloud");
        liveServiceConfig.setEndpoint(cloudConfiguration.getEndpoint());
        // This may extract the native encoder; a null path from a failed extraction is passed on
        // as is.
        liveServiceConfig.setEncoderPath(cloudConfiguration.getEncoderPath());


        Context ctx = appContext;
        String packageName = ctx.getPackageName();
        liveServiceConfig.setPackageName(packageName);

        String packageVersion = MySpinUtils.getAppVersion(ctx, ctx.getPackageName());
        liveServiceConfig.setAppVersion(packageVersion);

        // os info
        HashMap<SystemPropertyKey, String> osInfo = new HashMap<>();
        osInfo.put(SystemPropertyKey.OS_TYPE, "Android");
        osInfo.put(SystemPropertyKey.OS_VERSION, Build.VERSION.RELEASE);
        liveServiceConfig.setOsInfo(osInfo);

        // On failure configFailed stops startCloudService from retrying until onRegionChanged
        // clears it; both exception types are handled alike.
        try {
            ServiceConfig.getInstance().configure(liveServiceConfig);
            configured = true;
        } catch (ConfigurationException | IllegalStateException e) {
            Log.e("MS-LL:LiveServiceFact.", "Applying the \"Cloud Configuration\" causes a problem:", e);
            configFailed = true;
            configured = false;
        }
    }

    /**
     * Reset the cached factory instance
     */
    public static void reset() {
        // Does nothing before the first getInstance. Registered services are dropped so the next
        // getService registers them again; startCloudService leaves an already configured and
        // started factory as it is.
        if (instance != null) {
            // stop the current cloud services,
            instance.stopServices();
            // and start all new
            instance.startCloudService();
        }
    }

    private void stopServices() {
        synchronized (lock) {
            // The iterator's remove keeps the list consistent while each type is unregistered;
            // afterwards serviceClasses is empty.
            for (Iterator<Class<? extends LiveService>> iterator = serviceClasses.iterator(); iterator.hasNext(); ) {
                Class<? extends LiveService> clazz = iterator.next();
                ServiceConfig.getInstance().unregister(clazz);
                iterator.remove();
            }
        }
    }

    /**
     * Removes the service of the given class.
     *
     * @param serviceClass class type of the service to remove
     */
    @Override
    public void removeService(final Class<? extends LiveService> serviceClass) {
        synchronized (lock) {
            // Unregisters only if the type was recorded, so removing an unknown or already removed
            // type does nothing.
            if (serviceClasses.remove(serviceClass)) {
                ServiceConfig.getInstance().unregister(serviceClass);
            }
        }
    }

    private void enableWhitelistService() throws CloudServiceException {
        // The current whitelist entry supplies both the folder name under files/whitelist and the
        // path of the bundled asset.
        WhitelistEntry whitelistEntry = ControllerAccess.getControllerImpl().getWhitelistImpl();
        String storagePath = appContext.getFilesDir().getAbsolutePath() + File.separator + "whitelist"
                + File.separator + whitelistEntry.getName();
        String integratedAsset = whitelistEntry.getWhitelistPath();

        WhitelistConfig whitelistConfig =
                new WhitelistConfig(generateEncryptionKey(), storagePath, integratedAsset, Build.VERSION.RELEASE);
        // The whitelist is registered even when the user disabled it; this flag only decides
        // whether updates may be fetched.
        whitelistConfig.setUpdateAllowed(CloudServiceAvailability.isServiceEnabled(WhitelistProvider.class, appContext));
        try {
            // The bundled asset must match its known checksum before registration; otherwise the
            // type is not recorded and CloudServiceException is thrown.
            if (verifyWhitelist(whitelistEntry)) {
                ServiceConfig.getInstance().register(whitelistConfig);
                serviceClasses.add(WhitelistProvider.class);
            } else {
                throw new CloudServiceException("Invalid whitelist checksum");
            }
        } catch (ConfigurationException e) {
            // The message states only whether the key was null, never the key bytes.
            String storageKey = generateEncryptionKey() == null ? "null" : "not null";
            throw new CloudServiceException(
                    "The WhitelistService could not be configured with: "
                            + "\nupdate Allowed: " + true
                            + "\nStorageKey: " + storageKey
                            + "\nWhitelistStoragePath: " + storagePath
                            + "\nsetIntegratedWhitelistAsset: " + integratedAsset, e);
        }
    }

    private void enableAnalyticsService() throws CloudServiceException {
        boolean updateAllowed = CloudServiceAvailability.isServiceEnabled(AnalyticsService.class, appContext);
        RegionImpl region = ControllerAccess.getControllerImpl().getCurrentRegionImpl();
        if (region == null) {
            throw new CloudServiceException("The AnalyticsService could not be configured because no region is set");
        }

        AnalyticsServiceConfig analyticsDataSupplier = new AnalyticsServiceConfig(updateAllowed, region.getRegionId());
        // Open events are closed when the protocol is not connected at the time of registration.
        analyticsDataSupplier.setCloseOpenEvents(!AnalyticsTransmitterService.protocolConnected);
        // A stored crash event is attached only when analytics is allowed, so nothing is reported
        // while it is disabled.
        if (updateAllowed) {
            AnalyticsEvent crashEvent = LastCrashEventLoader.loadLastCrashEvent(appContext);
            if (crashEvent != null) {
                // Report an event for the last crash
                analyticsDataSupplier.addEvent(crashEvent);
            }
        }

        try {
            ServiceConfig.getInstance().register(analyticsDataSupplier);
            serviceClasses.add(AnalyticsService.class);
        } catch (ConfigurationException e) {
            throw new CloudServiceException("The AnalyticsService could not be configured with: "
                    + "\nAnalytics Allowed: " + true
                    + "\nRegion: " + region
                    + "\nCloseOpenEvents: " + !AnalyticsTransmitterService.protocolConnected, e);
        }
    }

    private void enableNewsService() throws CloudServiceException {
        RegionImpl region = ControllerAccess.getControllerImpl().getCurrentRegionImpl();
        if (region == null) {
            throw new CloudServiceException("The NewsService could not be configured because no region is set");
        }

        // News data is stored under the news folder in the app's files directory.
        String storagePath = appContext.getFilesDir().getAbsolutePath() + File.separator + "news";

        NewsServiceConfig newsServiceConfig = new NewsServiceConfig(storagePath, region.getRegionId());
        try {
            ServiceConfig.getInstance().register(newsServiceConfig);
            serviceClasses.add(NewsService.class);
        } catch (ConfigurationException e) {
            throw new CloudServiceException("The NewsService could not be configured with: "
                            + "\nStorage path: " + storagePath
                            + "\nRegion: " + region,
                    e);
        }
    }

    /**
     * Builds the whitelist storage key from the device's ANDROID_ID: its bytes in the platform
     * default charset, followed by the bytes of generatorBytes, are hashed with SHA-256 to 32
     * bytes, or null if SHA-256 is unavailable. Throws NullPointerException when the device has no
     * ANDROID_ID.
     */
    private byte[] generateEncryptionKey() {

        if (Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            throw new NullPointerException(
                    "MS-LL:LiveServiceFact.generateEncryptionKey: No device ID!");
        }
        byte[] deviceID =
                Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                        .getBytes();
        // salt placeholder
        byte[] generatorBytes = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

        // The ID bytes come first and the generatorBytes after them; a 16-character ID gives 16 +
        // 11 = 27 bytes.
        byte[] saltedID = new byte[deviceID.length + generatorBytes.length];
        System.arraycopy(deviceID, 0, saltedID, 0, deviceID.length);
        System.arraycopy(generatorBytes, 0, saltedID, deviceID.length, generatorBytes.length);

        return sha256Digest(saltedID);
    }

    private byte[] sha256Digest(final byte[] input) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(input);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.w("MS-LL:LiveServiceFact.", "Exception while getting digest", e);
            return null;
        }
    }

    @Override
    public synchronized void onRegionChanged(final Region oldRegion, final Region newRegion) {
        String chinaCountryCode = Locale.CHINA.getCountry();
        // Restart only when the change involves China: null or non-China to non-China returns
        // early, while any change from or to China goes on.
        if (oldRegion == null || !oldRegion.getCountryCode().equalsIgnoreCase(chinaCountryCode)) {

            if (!newRegion.getCountryCode().equalsIgnoreCase(chinaCountryCode)) {
                return; // nothing to do
            }
        }

        // restart the cloud service so that the region specific configuration is applied
        if (started) {
            // Stopping and releasing before clearing the flags lets startCloudService configure
            // again with the new region's URL list.
            ServiceConfig.getInstance().stop();
            ServiceConfig.getInstance().release();
            started = false;
        }
        configured = false;
        configFailed = false;

        // startCloudService configures and starts again, then stopServices unregisters every type
        // so the next getService registers it against the new configuration.
        startCloudService();
        stopServices();
    }

    private boolean verifyWhitelist(final WhitelistEntry whitelistEntry) {
        InputStream whitelistIs = null;
        try {
            whitelistIs = appContext.getAssets().open(whitelistEntry.getWhitelistPath());
            byte[] buffer = new byte[8192];
            MessageDigest digester = MessageDigest.getInstance("SHA-256");

            int len = 0;
            // Reads the asset in 8 KB chunks until read returns 0 or -1.
            while ((len = whitelistIs.read(buffer)) > 0) {
                digester.update(buffer, 0, len);
            }
            byte[] rawChecksum = digester.digest();
            // Signum 1 makes BigInteger treat the digest as unsigned; toString(16) drops leading
            // zeros, so the string is left-padded with '0' to 64 lowercase hex digits, e.g. a
            // digest starting with byte 0x0a gives "0a..." instead of "a...".
            String decimalString = new BigInteger(1, rawChecksum).toString(16);
            String hexChecksum = String.format("%64s", decimalString).replace(' ', '0');

            String knownChecksums = appContext.getString(ResourceIds.StringIds.whitelistChecksums);
            // The resource holds a JSON object that maps whitelist names to expected checksums; a
            // missing name throws JSONException, which counts as a failed check.
            String knownChecksum = new JSONObject(knownChecksums).getString(whitelistEntry.getName());

            if (hexChecksum.equals(knownChecksum)) {
                return true;
            } else {
                Log.e("MS-LL:LiveServiceFact.", "Invalid whitelist!");
                return false;
            }
        } catch (IOException ioe) {
            Log.e("MS-LL:LiveServiceFact.", "IOException on checking the whitelist checksum: ", ioe);
            return false;
        } catch (NoSuchAlgorithmException e1) {
            Log.w("MS-LL:LiveServiceFact.", "Exception while getting digest", e1);
            return false;
        } catch (JSONException e) {
            Log.e("MS-LL:LiveServiceFact.", "Exception on retrieving checksum from configuration", e);
            return false;
        } finally {
            // The stream is closed on every path; a failure while closing is ignored because the
            // result is already decided.
            if (whitelistIs != null) {
                try {
                    whitelistIs.close();
                } catch (IOException e) {
                    // nothing to do here
                }
            }
        }
    }

    @Override
    public void unloadWhitelist() {
        synchronized (lock) {
            // Acts only once started and while the whitelist is registered; otherwise it does
            // nothing.
            if (started && serviceClasses.contains(WhitelistProvider.class)) {
                ServiceConfig.getInstance().unregister(WhitelistProvider.class);
                serviceClasses.remove(WhitelistProvider.class);
            }
        }
    }
}
