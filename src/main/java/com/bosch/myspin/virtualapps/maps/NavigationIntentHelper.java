/*
 * Turns the extras of a navigation intent into a destination. The position and the description are
 * read as they are, while getCustomDestinationExtra builds one comma-separated address from
 * separate street, city, region and country extras and falls back to the description. The private
 * join and addPart helpers pair the extras and drop the empty ones. All methods are static and
 * read only their arguments.
 */
package com.bosch.myspin.virtualapps.maps;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the destination of a "com.bosch.myspin.action.INITIATE_NAVIGATION" intent.
 */
public final class NavigationIntentHelper {

    private NavigationIntentHelper() {
    }

    /**
     * @return the destination position, null if the intent has none
     */
    public static Location getDestinationExtra(Intent intent) {
        return intent.getParcelableExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_LOCATION");
    }

    /**
     * @return the description of the destination, null if the intent has none
     */
    public static String getDestinationNameExtra(Intent intent) {
        return intent.getStringExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION");
    }

    /**
     * Builds the destination text from the address extras: street and house number, cross street,
     * postcode and city, region and country. Without address extras it is the description.
     *
     * @return the destination text, empty if the intent has none
     */
    public static String getCustomDestinationExtra(Intent intent) {
        // Parts are added in a fixed order, so the text always reads street, cross street,
        // postcode and city, region, country, whichever extras are present.
        List<String> parts = new ArrayList<>();
        addPart(parts, join(intent, "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_STREET",
                "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_HOUSENO"));
        addPart(parts, intent.getStringExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CROSSSTREET"));
        addPart(parts, join(intent, "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_POSTCODE",
                "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CITY"));
        addPart(parts, intent.getStringExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_REGION"));
        addPart(parts, intent.getStringExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_COUNTRY"));
        // The description is used only as a fallback: any single address part, even a country
        // alone, leaves it out.
        if (parts.isEmpty()) {
            addPart(parts, getDestinationNameExtra(intent));
        }
        // Example: street "Main St", house number "5" and city "Springfield" with no postcode give
        // "Main St 5, Springfield". Without any of these extras the list is empty and the result
        // is the empty string.
        return TextUtils.join(", ", parts);
    }

    /**
     * @param context the context
     * @param address the address
     * @param singleLine true for one line, false for a line per address line
     * @return the address as text
     */
    public static String getAddressString(Context context, Address address, boolean singleLine) {
        return AddressFormatter.format(context, address, false, !singleLine).toString();
    }

    /**
     * When one extra is missing or empty, the other is returned alone. That one may itself be
     * null, and addPart then drops it.
     */
    private static String join(Intent intent, String firstKey, String secondKey) {
        String first = intent.getStringExtra(firstKey);
        String second = intent.getStringExtra(secondKey);
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        return TextUtils.isEmpty(second) ? first : first + " " + second;
    }

    private static void addPart(List<String> parts, String part) {
        // Whitespace-only parts are skipped and the rest are stored trimmed, so " Berlin " becomes
        // "Berlin" and "  " adds nothing.
        if (!TextUtils.isEmpty(part) && !part.trim().isEmpty()) {
            parts.add(part.trim());
        }
    }
}
