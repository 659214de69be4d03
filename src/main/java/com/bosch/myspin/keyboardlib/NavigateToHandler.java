/*
 * Serves "navigate to" requests from mySPIN apps by starting a whitelisted navigation app through
 * an Intent or by asking the IVI's embedded navigation to route. The AIDL stub and the public
 * handle methods all lead to initiateNavigationByLocation or initiateNavigationByAddress. These
 * check the connection and validate the destination, then pass a NavigationCallback to
 * initiateNavigation. initiateNavigation reads the favorite navigation app from the active
 * connection, searches the whitelist with findNavigationApp and chooses embedded navigation, an
 * app, or a launcher error screen. The entry points are synchronized on the handler, so one
 * request is processed at a time.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Bundle;

import com.bosch.myspin.serverimpl.service.AidlServiceProvider;
import com.bosch.myspin.serverimpl.whitelist.PackageInfo;

import java.util.List;

/**
 * This class handles all navigate to operations.
 */
public class NavigateToHandler {

    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.NavigateTo;

    /**
     * Result of the navigation app search, holding the app starting {@link Intent}.
     */
    private class NavigationAppResult {
        private Intent navigationIntent;
        private boolean favoriteFound;
    }

    /**
     * Interface that represent a callback used later in {@link #initiateNavigation(NavigationCallback)}
     * for triggering the actual navigation
     */
    private interface NavigationCallback {
        void navigateWithApp(Intent navApp);

        void navigateEmbedded();
    }


    /**
     * Object of this class is used for checking of received (from mySPIN APP) location
     */
    private final NavigationDestinationValidator locationValidator = new NavigationDestinationValidator();

    /**
     * Callbacks that handle navigation to
     */
    private final NavigationInterface.NavigationStub callbacks = new NavigationInterface.NavigationStub() {
        @Override
        public int getVersion() {
            return getNavigateToState();
        }

        @Override
        public boolean navigateToLocation(Location location, String destination) {
            return initiateNavigationByLocation(location, destination);
        }

        @Override
        public boolean navigateToPlacemark(final Bundle placemark) {
            return initiateNavigationByAddress(placemark);
        }
    };

    /**
     * Service provider of client proxy specific aidl service parts
     */
    private final AidlServiceProvider serviceProvider;

    public NavigationInterface.NavigationStub getCallbacks() {
        return callbacks;
    }

    /**
     * Default constructor
     *
     * @param serviceProvider instance of {@link AidlServiceProvider} that provides client proxy specific aidl service parts
     */
    public NavigateToHandler(final AidlServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * Checks if an app for the navigation destination is installed.
     * @param favorite string containing the name of the favorite app
     * @return result containing vital information about the navigation app
     */
    private NavigationAppResult findNavigationApp(String favorite) {
        MySpinLogger.logDebug(logCategory, "NavigateToHandler/findNavigationAppIntent(" + favorite + ")");
        final NavigationAppResult result = new NavigationAppResult();
        final List<PackageInfo> packageInfos = serviceProvider.getWhitelistedApps();

        if (packageInfos != null) {
            for (PackageInfo info : packageInfos) {
                if (info.isHtmlContainerApp()) {
                    Intent candidate;
                    // Non-virtual apps are queried by their own package id; virtual apps are
                    // queried through the package that resolves the launcher intent, with the
                    // app's id passed as the destination.
                    if (!info.isVirtualApp()) {
                        candidate =    serviceProvider.getPackageManagerExtension().queryMySpinNavigationIntent(info.getPackageId(), null);
                    } else {
                        // May be null when there is no active connection or the launcher intent
                        // does not resolve; it is passed to the query unchanged.
                        String navPackage = getNavigationPackageName();
                        String destinationApp = info.getPackageId();
                        candidate = serviceProvider.getPackageManagerExtension().queryMySpinNavigationIntent(navPackage, destinationApp);
                    }

                    if (candidate != null) {
                        // Keeps only the first hit; later non-favorite candidates never overwrite
                        // it.
                        if (null == result.navigationIntent) {
                            result.navigationIntent = candidate;
                        }

                        // A null favorite never matches here, because equals(null) is false.
                        if (info.getPackageId().equals(favorite)) {
                            MySpinLogger.logDebug(logCategory, "NavigateToHandler/findNavigationApp->found favorite: " + info.getPackageId());
                            result.navigationIntent = candidate;
                            result.favoriteFound = true;
                            return result;
                        }
                    }
                }
            }
        }

        if (null == result.navigationIntent) {
            MySpinLogger.logDebug(logCategory, "NavigateToHandler/findNavigationAp: nothing found!");
        } else {
            MySpinLogger.logDebug(logCategory, "NavigateToHandler/findNavigationApp->get first hit");
        }

        return result;
    }

    /**
     * Checks if a embedded navigation service is available.
     * @return true if available
     */
    private boolean isEmbeddedNavAvailable() {
        MySpinLogger.logDebug(logCategory, "NavigateToHandler/isEmbeddedNavToAvailable");
        // Embedded navigation counts only when the local disable flag is off and the IVI reports
        // navigation capability.
        return !embeddedNavDisabled && serviceProvider.getIviConnection().hasNavigationCapability();
    }

    /**
     * Disables the embedded navigation.
     */
    private boolean embeddedNavDisabled;

    /**
     * Sets/unsets property embeddedNavDisabled
     */
    public void setEmbeddedNavDisabled(boolean isDisabled) {
        this.embeddedNavDisabled = isDisabled;
    }

    /**
     * Resolves the launcher intent to get the package name used for virtual apps.
     *
     * @return the package name, null if not found
     */
    private String getNavigationPackageName() {
        // Returns null at each step that fails: no active connection, no launcher intent, or no
        // activity resolving that intent.
        if (null != serviceProvider.getActiveConnection())  {
            Intent navIntentFromHome = serviceProvider.getActiveConnection().getLauncherIntent();
            if (null != navIntentFromHome) {
                PackageManager pm = serviceProvider.getContext().getPackageManager();
                ResolveInfo info = pm.resolveActivity(navIntentFromHome, 0);
                if (null != info) {
                    return info.activityInfo.packageName;
                }
            }
        }
        return null;
    }

    /**
     * Sends an {@link Intent} to the navigation app.
     *
     * @param navApp                Intent to be sent
     * @param destinationLocation   Destination location
     * @param destination           Description of destination
     */
    private void startNavigationToLocation(Intent navApp, Location destinationLocation, String destination) {
        // Works on a copy so that the extras are not written into the intent returned by the
        // search.
        Intent i = new Intent(navApp);
        i.putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_LOCATION", destinationLocation);
        i.putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION", destination);
        serviceProvider.getContext().startActivity(i);


    }

    /**
     * Sends an {@link Intent} to the navigation app.
     *
     * @param navApp                Intent to be sent
     * @param destinationAddress   Destination address
     * @param destination           Description of destination
     */
    private void startNavigationToAddress(Intent navApp, Bundle destinationAddress, String destination) {
        Intent i = new Intent(navApp);
        // Copies every placemark field (already normalized by the caller) into the intent as
        // extras, then adds the description under its own key.
        i.putExtras(destinationAddress);
        i.putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION", destination);
        serviceProvider.getContext().startActivity(i);
    }

    /**
     * Decision order: embedded navigation wins if it is available and either explicitly requested
     * or the favorite app was not found; otherwise any found app intent is used; otherwise the
     * launcher is asked to show an error. Example: favorite is an installed app and embedded is
     * available, so the app is used; favorite missing, app X found and embedded available, so
     * embedded is used; embedded unavailable and X found, so X is used.
     */
    private boolean initiateNavigation(NavigationCallback callback) {
        String favoriteName = null;

        if (null != serviceProvider.getActiveConnection()) {
            favoriteName = serviceProvider.getActiveConnection().getFavoriteNavigationApp();
        }

        NavigationAppResult installedNavigationApp = findNavigationApp(favoriteName);
        // The favorite value doubles as a marker that asks for embedded navigation instead of a
        // package.
        boolean isEmbeddedNavigationRequested = "#EMBEDDED_NAVIGATION".equals(favoriteName);

        // An installed favorite takes precedence over embedded navigation unless the marker
        // requested embedded navigation.
        if (isEmbeddedNavAvailable() && (isEmbeddedNavigationRequested || !installedNavigationApp.favoriteFound)) {
            callback.navigateEmbedded();
            return true;
        }

        if (installedNavigationApp.navigationIntent != null) {
            callback.navigateWithApp(installedNavigationApp.navigationIntent);
            return true;
        }
        if (null != serviceProvider.getActiveConnection())  {
            Intent alertMessageIntent = serviceProvider.getActiveConnection().getLauncherIntent();
            if (null != alertMessageIntent) {
                // NEW_TASK is needed because the activity is started from a non-activity context.
                alertMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // -1: no app available to handle the navigation request
                alertMessageIntent.putExtra("com.bosch.myspin.EXTRA_LAUNCHER_HANDLE_ERROR", -1);
                serviceProvider.getContext().startActivity(alertMessageIntent);
            }
        }
        // Also reached when there is no connection or no launcher intent, in which case no error
        // screen is shown.
        return false;
    }

    /**
     * Check the status of navigate to procedure
     *
     * @return 0 if navigate to procedure is available, -1 if no navigation is available, -2 if not connected
     */
    private synchronized int getNavigateToState() {
        // Ignores the favorite and searches with null, so any whitelisted navigation app or
        // embedded availability gives 0.
        MySpinLogger.logDebug(logCategory, "NavigateToHandler/getNavigateToState");
        if (serviceProvider.isConnected()) {
            if (findNavigationApp(null).navigationIntent == null && !isEmbeddedNavAvailable()) {
                return -1;
            } else {
                return 0;
            }
        } else {
            return -2;
        }
    }

    /**
     * Initiate navigation procedure by location
     * @param location      {@link Location} object to be used for navigation
     * @param destination   destination description
     * @return true if navigation procedure was initiated successfully, otherwise false
     */
    private synchronized boolean initiateNavigationByLocation(final Location location, final String destination) {
        // The connection check comes before validation. The anonymous callback captures location
        // and destination, so both paths use exactly the validated values.
        MySpinLogger.logDebug(logCategory, "NavigateToHandler/initiateNavigationByLocation");

        if (!serviceProvider.isConnected()) {
            MySpinLogger.logError(logCategory,
                    "NavigateToHandler/initiateNavigationByLocation cannot process the request, reason: not connected to mySPIN Device");
            return false;
        }

        if (!locationValidator.validateLocation(location)) {
            MySpinLogger.logError(logCategory, "NavigateToHandler/initiateNavigationByLocation cannot process the request, reason: provided location is invalid.");
            return false;
        }

        return initiateNavigation(new NavigationCallback() {
            @Override
            public void navigateWithApp(Intent navApp) {
                MySpinLogger.logDebug(logCategory, "NavigateToHandler/initiate app navigate to");
                startNavigationToLocation(navApp, location, destination);
            }

            @Override
            public void navigateEmbedded() {
                MySpinLogger.logDebug(logCategory, "NavigateToHandler/initiate embedded navigate to");
                // The IVI call takes longitude before latitude.
                serviceProvider.getIviConnection().navigateTo(location.getLongitude(), location.getLatitude(), destination);
            }
        });
    }

    /**
     * Initiate navigation procedure by placemark (address)
     * @param bundle      {@link Bundle} object to be used for navigation
     * @return true if navigation procedure was initiated successfully, otherwise false
     */

    private synchronized boolean initiateNavigationByAddress(final Bundle bundle) {
        MySpinLogger.logDebug(logCategory, "NavigateToHandler/initiateNavigationByAddress");

        if (!serviceProvider.isConnected()) {
            MySpinLogger.logError(logCategory,
                    "NavigateToHandler/initiateNavigationByAddress cannot process the request, reason: not connected to mySPIN Device");
            return false;
        }

        if (!locationValidator.validatePlacemark(bundle)) {
            MySpinLogger.logError(logCategory, "NavigateToHandler/initiateNavigationByAddress cannot process the request, reason: provided placemark is invalid.");
            return false;
        }

        // Normalization runs before initiateNavigation so that both the app extras and the
        // embedded target see the normalized fields.
        locationValidator.normalizePlacemark((bundle));

        return initiateNavigation(new NavigationCallback() {
            // Read once when the callback is built, which is after normalization and before any
            // path is chosen.
            final String description = bundle.getString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION");

            @Override
            public void navigateWithApp(Intent navApp) {
                MySpinLogger.logDebug(logCategory, "NavigateToHandler/initiate app navigate to");
                startNavigationToAddress(navApp, bundle, description);
            }

            @Override
            public void navigateEmbedded() {
                MySpinLogger.logDebug(logCategory, "NavigateToHandler/initiate embedded navigate to");
                NavigationTarget navigateTo = new NavigationTarget();
                navigateTo.setCountry(bundle.getString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_COUNTRY"));
                navigateTo.setRegion(bundle.getString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_REGION"));
                navigateTo.setCity(bundle.getString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CITY"));
                navigateTo.setPostcode(bundle.getString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_POSTCODE"));
                navigateTo.setStreet(bundle.getString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_STREET"));
                navigateTo.setCrossStreet(bundle.getString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CROSSSTREET"));
                navigateTo.setHouseNumber(bundle.getString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_HOUSENO"));
                serviceProvider.getIviConnection().navigateTo(navigateTo, description);
            }
        });
    }

    /**
     * Wraps result of {@link #getNavigateToState()} as a {@link Bundle} object
     * @return bundle containing result of {@link #getNavigateToState()} call
     */
    public synchronized Bundle getNavigateToStateBundle() {
        // State values are the same as in getNavigateToState: 0, -1 or -2.
        int result = getNavigateToState();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_NAV_TO_STATE", result);
        return bundle;
    }


    /**
     * Handles "navigate to address" request from mySPIN APP
     * @param data      {@link Bundle} object that contains all information
     *                  about a navigation destination
     * @return result of the procedure as a bundle object (KEY_NAV_TO_RESULT)
     */
    public synchronized Bundle handleNavigateToAddress(final Bundle data) {
        // The placemark is the nested bundle under KEY_DEST_ADDRESS; the result bundle always
        // carries KEY_NAV_TO_RESULT.
        boolean initiatedSuccessfully = initiateNavigationByAddress(data.getBundle("KEY_DEST_ADDRESS"));
        Bundle result = new Bundle();
        result.putBoolean("KEY_NAV_TO_RESULT", initiatedSuccessfully);
        return result;
    }

    /**
     * Handles "navigate to location" request from mySPIN APP
     * @param data      {@link Bundle} object that contains all information
     *                  about a navigation destination
     * @return result of the procedure as a bundle object (KEY_NAV_TO_RESULT)
     */
    public synchronized Bundle handleNavigateToLocation(final Bundle data) {
        // A missing description becomes the empty string; a missing location is passed as null to
        // the validator.
        boolean initiatedSuccessfully =  initiateNavigationByLocation((Location) data.getParcelable("KEY_DEST_LOCATION"),
                                                                    data.getString("KEY_DEST_DESCRIPTION",""));
        Bundle result = new Bundle();
        result.putBoolean("KEY_NAV_TO_RESULT", initiatedSuccessfully);

        return result;
    }
}
