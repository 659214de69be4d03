/*
 * Builds display text for an Address through three fallbacks, each used only when the previous one
 * yields no line. The lines are then joined by newlines or commas, and the first one can be set in
 * bold.
 */
package com.bosch.myspin.virtualapps.maps;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Address;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Formats addresses for display.
 */
public final class AddressFormatter {

    private AddressFormatter() {
    }

    /**
     * Formats an address from its address lines, or from its parts when it has none, or from its
     * position when it has neither.
     *
     * @param context the context, whose locale formats a position
     * @param address the address
     * @param boldFirstLine true to show the first line in bold
     * @param multiLine true to put each line on a line of its own, false to join them with commas
     * @return the formatted address
     */
    public static SpannableString format(Context context, Address address, boolean boldFirstLine, boolean multiLine) {
        List<String> lines = new ArrayList<>();
        // getMaxAddressLineIndex is -1 for an address without lines, so the loop is skipped; empty
        // lines are dropped.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (!TextUtils.isEmpty(address.getAddressLine(i))) {
                lines.add(address.getAddressLine(i));
            }
        }
        if (lines.isEmpty()) {
            String street = join(" ", address.getThoroughfare(), address.getSubThoroughfare());
            String city = join(" ", address.getPostalCode(), address.getLocality());
            for (String part : new String[] {address.getFeatureName(), street, city, address.getCountryName()}) {
                // Duplicates are skipped, so a feature name equal to the street, for example "Main
                // St 5" twice, is shown once.
                if (!TextUtils.isEmpty(part) && !lines.contains(part)) {
                    lines.add(part);
                }
            }
        }
        if (lines.isEmpty() && address.hasLatitude() && address.hasLongitude()) {
            Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            // Five decimals in the context's first locale, for example "48.13712, 11.57538", or
            // "48,13712, 11,57538" in a locale with decimal commas.
            lines.add(String.format(locale, "%.5f, %.5f", address.getLatitude(), address.getLongitude()));
        }
        SpannableString text = new SpannableString(TextUtils.join(multiLine ? "\n" : ", ", lines));
        if (boldFirstLine && !lines.isEmpty()) {
            // The span starts at 0 and covers the first line's length, which is where the joined
            // text puts that line; with no lines the text is empty and unstyled.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, lines.get(0).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    private static String join(String separator, String first, String second) {
        if (TextUtils.isEmpty(first)) {
            // With both parts empty the second one is returned as it is, and the caller's
            // emptiness check drops it; "10115" and "Berlin" give "10115 Berlin".
            return second;
        }
        return TextUtils.isEmpty(second) ? first : first + separator + second;
    }
}
