package com.bosch.myspin.htmlcontainer;

import android.location.Location;

import java.util.List;

/**
 * Host of a {@link MySpinBridge}: carries out the requests a web app makes through the bridge.
 */
public interface MySpinBridgeHostCallback {

    /**
     * Clears the caches and loads the web app again.
     */
    void onReload();

    /**
     * @return the last known location of the phone, or null if none is known.
     */
    Location getLastKnownLocation();

    /**
     * @return the id of the web app.
     */
    String getHtmlContainerAppId();

    /**
     * Requests an access token of the provider; the answer goes back through
     * {@link MySpinBridge#forwardRequestedAccessToken}.
     */
    void requestAccessToken(String provider);

    /**
     * Refreshes the access token of the provider; the answer goes back through
     * {@link MySpinBridge#forwardRefreshResponse}.
     */
    void refreshAccessToken(String provider);

    /**
     * Asks the user to log in to the providers; the answer goes back through
     * {@link MySpinBridge#forwardLoginRequestResponse}.
     */
    void requestLogins(List<String> mandatoryProviders, List<String> optionalProviders);
}
