package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;

import java.util.Objects;

/**
 * Object holding information about an app that has registered at the server.
 */
public final class RegisteredApp {
    private final ClientId clientId;
    private AppClient client;
    private final int sdkVersion;
    private final String sdkVersionName;
    private final PackageName packageName;
    private final String activityName;

    /**
     * Default key scale factor. It is also restored when attributes are reset.
     */
    private float keyScaleFactor = 1.5F;
    private Float scaledDensity;
    private Bundle appAttributes;

    public RegisteredApp(AppClient client, ClientId clientId, int sdkVersionNumber) {
        this(client, clientId, sdkVersionNumber, null);
    }

    /**
     * @param activityName the activity the app shows on the head unit, or null for an app that
     *                     registers without one (a background client)
     */
    public RegisteredApp(AppClient client, ClientId clientId, int sdkVersionNumber, String activityName) {
        this.clientId = clientId;
        this.activityName = activityName;
        this.client = client;
        this.sdkVersion = sdkVersionNumber;
        this.sdkVersionName = AndroidUtils.getSdkVersionName(sdkVersionNumber);
        // Shares the ClientId's PackageName object, so attribute changes show up wherever that
        // ClientId is used.
        this.packageName = clientId.getPackageName();
    }

    public AppClient getClient() {
        return client;
    }

    /**
     * Replaces the client binder, e.g. with null once it is no longer reachable.
     */
    public void setClient(AppClient client) {
        this.client = client;
    }

    public String getActivityName() {
        return activityName;
    }

    /**
     * Returns true if the app registered without an activity.
     */
    public boolean isBackgroundClient() {
        return activityName == null;
    }

    public String getSdkVersionName() {
        return sdkVersionName;
    }

    public ClientId getClientId() {
        return clientId;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    @Override
    public String toString() {
        return "ClientName: " + clientId + " SDK version: " + sdkVersionName;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that == null || getClass() != that.getClass()) {
            return false;
        }
        RegisteredApp registeredApp = (RegisteredApp) that;
        // Equality uses the client id only, so a newly built instance for a cached client equals
        // the cached one.
        return Objects.equals(clientId, registeredApp.clientId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId);
    }

    public PackageName getPackageName() {
        return packageName;
    }
    
    public boolean supportsScaleFactor() {
        return sdkVersion >= 20300;
    }

	public void setAppAttributes(Bundle appAttributes) {
		this.appAttributes = appAttributes;
		if (appAttributes != null) {
			// A missing key falls back to 1.5.
			keyScaleFactor = appAttributes.getFloat("com.bosch.myspin.KEY_SCALE_FACTOR", 1.5F);
            if (appAttributes.containsKey("com.bosch.myspin.KEY_MY_SPIN_SCALED_DENSITY")) {
                scaledDensity = appAttributes.getFloat("com.bosch.myspin.KEY_MY_SPIN_SCALED_DENSITY");
            } else {
                scaledDensity = null;
            }
            packageName.setDisplayName(appAttributes.getString("com.bosch.myspin.KEY_WHITELIST_APP_ID"));
            // A bundle holding both class names makes the html setter throw, after the virtual
            // name has already been set.
            packageName.setVirtualAppClassName(appAttributes.getString("com.bosch.myspin.KEY_VIRTUAL_APP_CLASS_NAME"));
            packageName.setHtmlContainerAppClassName(appAttributes.getString("com.bosch.myspin.KEY_HTML_CONTAINER_APP_CLASS_NAME"));
        } else {
			keyScaleFactor = 1.5F;
            scaledDensity = null;
            // The virtual name is cleared before the html name, so neither setter throws.
            packageName.setDisplayName(null);
            packageName.setVirtualAppClassName(null);
            packageName.setHtmlContainerAppClassName(null);
        }
	}

    /**
     * Returns the scale of the touches of the head unit for this app: the scale of its views
     * relative to the frame.
     */
    public float getTouchOffsets(Context context, int iviDisplayDensity) {
        return getScale(context, iviDisplayDensity);
    }

    public float getScale(Context context, int iviDisplayDensity) {
        if (scaledDensity != null) {
            // the app explicitly specified the target scaled density
            return scaledDensity;
        } else {
            // For example, device density 2.0, factor 1.5 and IVI density 424 give 2.0 / (1.5 *
            // 424 / 424) ≈ 1.33.
            return AndroidUtils.getDisplayMetrics(context).density
                    / (keyScaleFactor * iviDisplayDensity / 424.0F);
        }
    }
}
