package com.bosch.myspin.keyboardlib;

import android.location.Location;
import android.os.Bundle;

/**
 * A class that handles the navigation to destination requests by validating
 * received destination parameter and normalizing them.
 */
public class NavigationDestinationValidator {
    /**
     * Log category.
     */
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.NavigateTo;
    /**
     * All the possible bundle keys for the address specification, except for description.
     */
    private final String[] destinationExtraKeys =  {
            "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_COUNTRY",
            "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CITY",
            "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CROSSSTREET",
            "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_HOUSENO",
            "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_POSTCODE",
            "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_STREET",
            "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_REGION"
    };

    /**
     * Validates the parameter bundle for being a valid navigation to address request.
     * Checks whether at least one destination address field will be filled.
     * @param req the destination bundle request
     * @return true if the request was valid, false otherwise
     */
    public boolean validatePlacemark(Bundle req) {
        // This validates only that the bundle carries some address. The description alone does not
        // count.
        MySpinLogger.log(logCategory, "NavigationDestinationValidator/validatePlacemark" );
        // A null bundle is invalid.
        if(req != null) {
            for (String destinationExtraKey : destinationExtraKeys) {
                // Bundle.getString with a default returns "" for a missing key or a null value, so
                // the check cannot throw. Only a non-empty address field makes the request valid.
                if (!req.getString(destinationExtraKey,"").isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Validates the location being the valid variable-object.
     *
     * @param location the location request
     * @return true if the request was valid, false otherwise
     */
    public boolean validateLocation(Location location) {
        MySpinLogger.log(logCategory, "NavigationDestinationValidator/validateLocation" );
        // Any non-null location is accepted, and its coordinates are not checked.
        return location != null;
    }

    /**
     * Sanitizes the received bundle by setting all the not defined values to zero length strings.
     *
     * @param req the input destination request
     */
    public void normalizePlacemark(Bundle req) {
        MySpinLogger.log(logCategory, "NavigationDestinationValidator/normalizePlacemark" );

        // The bundle must not be null, or this throws. The description key is handled separately
        // because it is not in destinationExtraKeys. Afterwards all eight keys hold non-null
        // strings.
        if(req.getString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION")==null) {
            req.putString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION","");
        }

        for (String destinationExtraKey : destinationExtraKeys) {
            // Existing values, including empty strings, are left unchanged.
            if (req.getString(destinationExtraKey) == null) {
                req.putString(destinationExtraKey,"");
            }
        }
    }
    /**
     * Copies the destination keys of the received bundle into a new, normalized bundle.
     *
     * @param req the input destination request
     * @return the normalized copy
     */
    Bundle copyPlacemark(Bundle req) {
        // Only the eight known keys are copied, so other extras are dropped and the input bundle
        // is not modified. A non-string value under a known key reads as null here and becomes ""
        // after normalisation.
        Bundle copiedPlc = new Bundle();
        // A null request yields a bundle with all eight keys set to "".
        if(null != req) {
            if (req.containsKey("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION")) {
                copiedPlc.putString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION", req.getString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION"));
            }


            for (String destinationExtraKey : destinationExtraKeys) {
                if (req.containsKey(destinationExtraKey)) {
                    copiedPlc.putString(destinationExtraKey, req.getString(destinationExtraKey));
                }
            }
        }
        // The copy is normalised, not the caller's bundle.
        normalizePlacemark(copiedPlc);
        return copiedPlc;
    }
}
