package com.bosch.myspin.keyboardlib;

import android.content.Context;

import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.Region;
import com.bosch.myspin.launcherlib.internal.LauncherPreferences;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.AnalyticsService;

import java.util.Locale;

/**
 * This class is responsible for checking whether a specific cloud service is available, and if
 * the user has enabled it.
 */
public class CloudServiceAvailability {

    /**
     * Returns the actual availability of a cloud service.
     *
     * @param serviceClass class type of cloud service to check
     * @return {@link LauncherService.AppStatus} of service
     */
    public static <T extends LiveService> LauncherService.AppStatus getAvailability(
            final Class<T> serviceClass, final Context context) {
        // The order of checks decides which status is reported: unsupported first, then region,
        // then the user setting.
        if (!isServiceSupported(serviceClass)) {
            return LauncherService.AppStatus.UNAVAILABLE;
        }
        if (!isAvailableInRegion(serviceClass)) {
            return LauncherService.AppStatus.UNAVAILABLE_IN_CURRENT_REGION;
        }
        if (!isUserEnabled(serviceClass, context)) {
            return LauncherService.AppStatus.USER_DISABLED;
        }
        return LauncherService.AppStatus.ENABLED;
    }

    /**
     * Checks whether the cloud service is supported at all
     * @param serviceClass service to check
     *  @param <T>  service to check
     * @return true if supported
     */
    private static <T extends LiveService> boolean isServiceSupported(
            final Class<T> serviceClass) {
        if (WhitelistProvider.class.equals(serviceClass)) {
            return ServiceLocator.getInstance().isWhitelistSupported();
        } else if (AnalyticsService.class.equals(serviceClass)) {
            return ServiceLocator.getInstance().isAnalyticsSupported();
        } else if (NewsService.class.equals(serviceClass)) {
            return ServiceLocator.getInstance().isNewsSupported();
        }

        return false;
    }

    /**
     * Checks whether the user has enabled the cloud service.
     *
     * @param serviceClass service to check
     *
     * @return true if the user has activated the service in the settings
     */
    private static <T extends LiveService> boolean isUserEnabled(
            final Class<T> serviceClass, final Context context) {
        if (WhitelistProvider.class.equals(serviceClass)) {
            return LauncherPreferences.getInstance(context).isCloudWhitelistEnabled();
        } else if (AnalyticsService.class.equals(serviceClass)) {
            return LauncherPreferences.getInstance(context).isCloudAnalyticsEnabled();
        } else if (NewsService.class.equals(serviceClass)) {
            return LauncherPreferences.getInstance(context).isCloudNewsEnabled();
        }

        return false;
    }

    /**
     * Checks whether the service is available in the current region.
     *
     * @param serviceClass class type of service to check
     *
     * @return true if the service can be used in the given region.
     */
    private static <T extends LiveService> boolean isAvailableInRegion(
            final Class<T> serviceClass) {
        // Get the region. getRegion() may return null!
        Region region = ControllerAccess.getControllerImpl().getCurrentRegionImpl();
        // No region means no service is available.
        if (region != null) {
            // If the region is defined, consult the respective flavor of each respective cloud service
            String chinaCountryCode = Locale.CHINA.getCountry();
            // Country codes are compared case-insensitively against the code of Locale.CHINA.
            if (region.getCountryCode().equalsIgnoreCase(chinaCountryCode)) {
                // In China, the availability is defined by cloud service
                // But if we don't know whether our cloud service is enabled in the current region,
                // we reject the service
                if (WhitelistProvider.class.equals(serviceClass)) {
                    return ServiceLocator.getInstance().isWhitelistAvailableInChina();
                } else if (AnalyticsService.class.equals(serviceClass)) {
                    return ServiceLocator.getInstance().isAnalyticsAvailableInChina();
                } else if (NewsService.class.equals(serviceClass)) {
                    return ServiceLocator.getInstance().isNewsAvailableInChina();
                }
            } else {
                // For all other regions, it's OK
                return true;
            }
        }

        // Reached with no region, or in China for a class the checks do not cover.
        return false;
    }

    /**
     * Returns true if the cloud service is enabled and is available.
     *
     * @param serviceClass class type of the service to check
     *
     * @return true if actually available and enabled by the user; false otherwise.
     */
    public static <T extends LiveService> boolean isServiceEnabled(
            final Class<T> serviceClass, final Context context) {
        // True only when the service is supported, available in the region and enabled by the
        // user.
        return getAvailability(serviceClass, context) == LauncherService.AppStatus.ENABLED;
    }

    /**
     * Returns true if any cloud service available is enabled.
     *
     * @return true if any service is available and enabled by the user; false otherwise.
     */
    public static boolean isAnyServiceEnabled(final Context context) {
        // Stops at the first enabled service; only these three classes are considered.
        return isServiceEnabled(WhitelistProvider.class, context) ||
                isServiceEnabled(NewsService.class, context) ||
                isServiceEnabled(AnalyticsService.class, context);
    }

}
