// Stands in for the cloud client library's region type (com.bosch.softtec.cloud.client.sdk.myspin.common.Region).
package com.bosch.softtec.cloud.client.sdk.myspin.common;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * A cloud region, named by its ISO 3166 country code.
 */
public class Region {

    private final String isoCode;
    private String localizedName;

    /**
     * @param isoCode two-letter country code, in any case
     * @throws IllegalArgumentException if the code is no ISO 3166 country code
     */
    public Region(String isoCode) {
        if (isoCode == null
                || !Arrays.asList(Locale.getISOCountries()).contains(isoCode.toUpperCase(Locale.US))) {
            throw new IllegalArgumentException("Invalid region ISO code: " + isoCode);
        }
        this.isoCode = isoCode.toUpperCase(Locale.US);
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setLocalizedName(String localizedName) {
        this.localizedName = localizedName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && isoCode.equals(((Region) o).isoCode);
    }

    @Override
    public int hashCode() {
        return isoCode.hashCode();
    }

    @Override
    public String toString() {
        return isoCode;
    }

    /**
     * Orders regions by their localized name (ISO code when there is none).
     */
    public static class RegionComparator implements Comparator<Region> {
        @Override
        public int compare(Region a, Region b) {
            String nameA = a.localizedName != null ? a.localizedName : a.isoCode;
            String nameB = b.localizedName != null ? b.localizedName : b.isoCode;
            return nameA.compareToIgnoreCase(nameB);
        }
    }
}
