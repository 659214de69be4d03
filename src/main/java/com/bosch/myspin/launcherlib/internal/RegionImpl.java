/*
 * Launcher region that wraps the cloud SDK's region and derives everything from its ISO code: the
 * ids, the country code, the display name, the parcel form, equality and hashing. Parceling writes
 * only the code, and reading builds a new cloud region from it.
 */
package com.bosch.myspin.launcherlib.internal;

import android.os.Parcel;

import com.bosch.myspin.launcherlib.Region;

import java.util.Locale;

/**
 * Region of the launcher backed by the cloud's region; regions are equal by ISO code.
 */
public class RegionImpl implements Region {

    private final com.bosch.softtec.cloud.client.sdk.myspin.common.Region cloudRegion;

    /**
     * @param isoCode ISO 3166 country code
     * @throws IllegalArgumentException if the code is no ISO country code
     */
    public RegionImpl(String isoCode) {
        this(new com.bosch.softtec.cloud.client.sdk.myspin.common.Region(isoCode));
    }

    public RegionImpl(com.bosch.softtec.cloud.client.sdk.myspin.common.Region cloudRegion) {
        this.cloudRegion = cloudRegion;
    }

    /** @return the id the whitelist knows the region by (its ISO code) */
    public String getId() {
        return cloudRegion.getIsoCode();
    }

    /** @return the id the cloud services know the region by (its ISO code) */
    public String getRegionId() {
        return cloudRegion.getIsoCode();
    }

    public com.bosch.softtec.cloud.client.sdk.myspin.common.Region getCloudRegion() {
        return cloudRegion;
    }

    @Override
    public String getIsoCode() {
        return cloudRegion.getIsoCode();
    }

    @Override
    public String getCountryCode() {
        return cloudRegion.getIsoCode();
    }

    @Override
    public String getDisplayName(Locale locale) {
        // Builds a locale with no language and the ISO code as its country, then names that
        // country in the given or the default locale; e.g. "DE" with Locale.ENGLISH gives
        // "Germany".
        return new Locale("", cloudRegion.getIsoCode()).getDisplayCountry(locale != null ? locale : Locale.getDefault());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ISO code is written, so CREATOR must read exactly one string; the cloud region
        // is rebuilt from it on the reading side.
        dest.writeString(getIsoCode());
    }

    /** Reads a region back from its ISO code. */
    public static final Creator<RegionImpl> CREATOR = new Creator<RegionImpl>() {
        @Override
        public RegionImpl createFromParcel(Parcel source) {
            return new RegionImpl(source.readString());
        }

        @Override
        public RegionImpl[] newArray(int size) {
            return new RegionImpl[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Accepts any Region implementation with the same ISO code, so the result does not depend
        // on the wrapped cloud object.
        return o instanceof Region && getIsoCode().equals(((Region) o).getIsoCode());
    }

    @Override
    public int hashCode() {
        // Hashes the ISO code, matching equals.
        return getIsoCode().hashCode();
    }

    @Override
    public String toString() {
        return getIsoCode();
    }
}
