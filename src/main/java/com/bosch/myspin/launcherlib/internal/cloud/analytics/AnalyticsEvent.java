/*
 * Makes the cloud SDK analytics event Parcelable so it can travel in a Parcel, for example across
 * a Binder. writeToParcel flattens every field into the parcel in a fixed order. The CREATOR
 * rebuilds an event through readFromParcel, which must read the same fields in that same order;
 * adding, removing or reordering a field on one side only shifts every later value. Enums,
 * language and region travel as strings, properties as a Bundle, and the payload as a length
 * followed by its bytes.
 */
package com.bosch.myspin.launcherlib.internal.cloud.analytics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.bosch.softtec.cloud.client.sdk.myspin.analytics.AnalyticsEventProperty;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.EventAction;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.EventType;
import com.bosch.softtec.cloud.client.sdk.myspin.common.Language;
import com.bosch.softtec.cloud.client.sdk.myspin.common.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable implementation of the cloud SDK analytics event.
 */
public class AnalyticsEvent extends com.bosch.softtec.cloud.client.sdk.myspin.analytics.AnalyticsEvent
        implements Parcelable {

    /**
     * The Parcelable contract requires this field under the name CREATOR; the Parcel machinery
     * uses it to rebuild single instances and arrays.
     */
    public static final Parcelable.Creator<AnalyticsEvent> CREATOR =
            new Parcelable.Creator<AnalyticsEvent>() {
                @Override
                public AnalyticsEvent createFromParcel(Parcel in) {
                    return AnalyticsEvent.readFromParcel(in);
                }

                @Override
                public AnalyticsEvent[] newArray(int size) {
                    return new AnalyticsEvent[size];
                }
            };

    /**
     * Constructor of {@link AnalyticsEvent}.
     */
    public AnalyticsEvent(String appId, String appVersion, EventType eventType, EventAction eventAction, String
            sdkVersion, String groupId) {
        super(appId, appVersion, eventType, eventAction, sdkVersion, groupId);
    }

    /**
     * Constructor of {@link AnalyticsEvent}.
     */
    public AnalyticsEvent(String appId, String appVersion, EventType eventType, EventAction eventAction, String
            sdkVersion, String groupId, String cloudSdkVersion) {
        super(appId, appVersion, eventType, eventAction, sdkVersion, groupId, cloudSdkVersion);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written by name and restored with valueOf, so a null stays null, but a name
        // missing from the reading side's enum makes valueOf throw.
        dest.writeString(getEventAction() != null ? getEventAction().name() : null);
        dest.writeString(getEventType() != null ? getEventType().name() : null);
        dest.writeString(getAppId());
        dest.writeString(getAppVersion());
        dest.writeString(getCloudSdkVersion());
        dest.writeInt(getCreatedOffset());
        dest.writeString(getGroupId());
        dest.writeString(getLanguage() != null ? getLanguage().getIsoCode() : null);
        dest.writeString(getLauncherId());
        dest.writeString(getLauncherVersion());
        dest.writeString(getParentGroupId());
        // The length goes first so the reader knows how large an array to allocate; a null payload
        // and an empty payload both write 0, and both are read back as null.
        dest.writeInt(getPayload() == null ? 0 : getPayload().length);
        // the reader only reads the array when the length is positive
        if (getPayload() != null && getPayload().length > 0) {
            dest.writeByteArray(getPayload());
        }
        // Properties become a String Bundle keyed by property key; if two properties share a key,
        // only the later value survives. A null list still writes an empty Bundle.
        Bundle b = new Bundle();
        if (getProperties() != null) {
            for (AnalyticsEventProperty ep : getProperties()) {
                b.putString(ep.getKey(), ep.getValue());
            }
        }
        dest.writeBundle(b);
        dest.writeString(getRegion() != null ? getRegion().getIsoCode() : null);
        dest.writeString(getSdkVersion());
        dest.writeLong(getTimestamp());
    }

    /**
     * Creates a new instance of {@link AnalyticsEvent} from a given parcel using
     * the Android parceling logic.
     *
     * @param parcel from which the data should be retrieved.
     * @return the generated {@link AnalyticsEvent} instance.
     */
    private static AnalyticsEvent readFromParcel(Parcel parcel) {
        String eventAction = parcel.readString();
        String eventType = parcel.readString();
        String appId = parcel.readString();
        String appVersion = parcel.readString();
        String cloudSdkVersion = parcel.readString();
        int createdOffset = parcel.readInt();
        String groupId = parcel.readString();
        String language = parcel.readString();
        String launcherId = parcel.readString();
        String launcherVersion = parcel.readString();
        String parentGroupId = parcel.readString();
        int payLoadLength = parcel.readInt();
        byte[] payload = null;
        if (payLoadLength > 0) {
            payload = new byte[payLoadLength];
            parcel.readByteArray(payload);
        }
        // writeToParcel always writes a Bundle, even an empty one, and the loop below relies on
        // that when it calls keySet. A Bundle does not promise key order, so properties may come
        // back in a different order than they were written.
        Bundle properties = parcel.readBundle(Bundle.class.getClassLoader());
        List<AnalyticsEventProperty> analyticsEventProperties = new ArrayList<>();
        for (String key : properties.keySet()) {
            analyticsEventProperties.add(new AnalyticsEventProperty(key, properties.getString(key)));
        }
        String region = parcel.readString();
        String sdkVersion = parcel.readString();
        long timestamp = parcel.readLong();

        // The six-argument constructor takes no cloud SDK version, so that value and the remaining
        // fields are set afterwards.
        AnalyticsEvent evt = new AnalyticsEvent(appId, appVersion,
                (eventType != null) ? EventType.valueOf(eventType) : null,
                (eventAction != null) ? EventAction.valueOf(eventAction) : null,
                sdkVersion, groupId);
        evt.setCloudSdkVersion(cloudSdkVersion);
        evt.setCreatedOffset(createdOffset);
        evt.setLanguage((language != null) ? new Language(language) : null);
        evt.setLauncherId(launcherId);
        evt.setLauncherVersion(launcherVersion);
        evt.setParentGroupId(parentGroupId);
        evt.setRegion((region != null) ? new Region(region) : null);
        evt.setTimestamp(timestamp);
        // An empty property list, including one that was null before writing, is stored as null
        // rather than as an empty list.
        evt.setProperties(analyticsEventProperties.isEmpty() ? null : analyticsEventProperties);
        evt.setPayload(payload);
        return evt;
    }
}
