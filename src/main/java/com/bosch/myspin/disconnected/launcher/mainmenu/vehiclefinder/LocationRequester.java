/*
 * Asks Android's LocationManager for exactly one fine-accuracy position fix and hands it to the
 * caller's LocationCallback. The method first checks that fine-location permission is granted and
 * that the GPS provider is on. If either check fails it returns without placing a request and
 * without calling the callback, so callers get no failure signal. Otherwise the fix arrives later
 * through the anonymous LocationListener, whose onLocationChanged is the only method that forwards
 * anything.
 */
package com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

public class LocationRequester {

    /**
     * Implemented by callers to receive the single fix; it is invoked at most once for each
     * successful request.
     */
    public interface LocationCallback {
        void onLocationFound(Location location);
    }

    public static void requestSingleLocation(final Context context, final LocationCallback callback) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both preconditions are read up front; a caller that lacks either one simply never hears
        // back.
        final boolean locationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!locationPermissionGranted || !gpsEnabled) {
            // nothing we can do here
            return;
        }

        // The provider is chosen by LocationManager from these criteria rather than being fixed to
        // GPS, although GPS was the provider checked above.
        Criteria criteria  = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // With a null looper, the listener callbacks are delivered on the calling thread's looper,
        // so this must be called from a thread that has one, such as the main thread.
        locationManager.requestSingleUpdate(criteria,
                                            new LocationListener() {
                                                @Override
                                                public void onLocationChanged(final Location location) {
                                                    callback.onLocationFound(location);
                                                }

                                                @Override
                                                public void onStatusChanged(final String s, final int i, final Bundle bundle) {
                                                    //do nothing
                                                }

                                                @Override
                                                public void onProviderEnabled(final String provider) {
                                                    //do nothing
                                                }

                                                @Override
                                                public void onProviderDisabled(final String provider) {
                                                    //do nothing
                                                }
                                            },
                                            null);
    }
}
