/*
 * Parcelable analytics record of the service. Group, type and subgroup are fixed at construction,
 * and the other fields are filled by setters. Some fields have two accessor names: group id and
 * parent id, app and app id, time and timestamp. Events link into a tree through their ids:
 * matches tests whether one event is a child of another, and isRelatedTo tests whether two events
 * concern the same group and app. The parcel form writes all fields in one fixed order that
 * CREATOR reads back.
 */
package com.bosch.myspin.serverimpl.service.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

/**
 * An analytics event of the service: its group and type, the app it is about, its time and the
 * ids that tie it into the hierarchy of groups (its own group id, the group id of its parent).
 */
public class AnalyticsEvent implements Parcelable {

    public static final Creator<AnalyticsEvent> CREATOR = new Creator<AnalyticsEvent>() {
        @Override
        public AnalyticsEvent createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings are read in the
            // order writeToParcel wrote group, type and subgroup. valueOf throws
            // IllegalArgumentException if a name is not a constant of the enum.
            AnalyticsEvent event = new AnalyticsEvent(AnalyticsEventGroup.valueOf(in.readString()),
                    AnalyticsEventType.valueOf(in.readString()), in.readString());
            // The remaining fields follow in write order; adding or moving a field in one method
            // but not the other shifts every later value.
            event.groupId = in.readString();
            event.parentGroupId = in.readString();
            event.rootId = in.readString();
            event.app = in.readString();
            event.appInfo = in.readString();
            event.appVersion = in.readString();
            event.device = in.readString();
            event.sdkVersion = in.readString();
            event.cloudSdkVersion = in.readString();
            long time = in.readLong();
            // -1 marks a missing time, and any negative value reads back as null.
            event.time = time < 0 ? null : new Date(time);
            return event;
        }

        @Override
        public AnalyticsEvent[] newArray(int size) {
            return new AnalyticsEvent[size];
        }
    };

    private final AnalyticsEventGroup group;
    private final AnalyticsEventType type;
    private final String subGroup;
    /**
     * Set after construction; null until then, and written to the parcel as null.
     */
    private String groupId;
    private String parentGroupId;
    private String rootId;
    private String app;
    private String appInfo;
    private String appVersion;
    private String device;
    private String sdkVersion;
    /**
     * Has no setter here, so only CREATOR assigns it, from a parcel.
     */
    private String cloudSdkVersion;
    private Date time;

    /**
     * @param group    the group of the event
     * @param type     start, stop or singular
     * @param subGroup what the event is about within the group, e.g. an app; may be null
     */
    public AnalyticsEvent(AnalyticsEventGroup group, AnalyticsEventType type, String subGroup) {
        this.group = group;
        this.type = type;
        this.subGroup = subGroup;
    }

    public AnalyticsEventGroup getGroup() {
        return group;
    }

    public AnalyticsEventType getType() {
        return type;
    }

    public String getSubGroup() {
        return subGroup;
    }

    /** The id of the group the event belongs to, given when its START is accepted. */
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /** Same as {@link #getGroupId()}: the id the events of the group share. */
    public String getParentId() {
        return groupId;
    }

    /** The group id of the parent group. */
    public String getParentGroupId() {
        return parentGroupId;
    }

    public void setParentGroupId(String parentGroupId) {
        this.parentGroupId = parentGroupId;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    /** The package of the app the event is about. */
    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    /** Same as {@link #getApp()}. */
    public String getAppId() {
        return app;
    }

    public void setAppId(String appId) {
        this.app = appId;
    }

    /** More about the app, e.g. its activity. */
    public String getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getCloudSdkVersion() {
        return cloudSdkVersion;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    /** Same as {@link #getTime()}. */
    public Date getTimestamp() {
        return time;
    }

    public void setTimestamp(Date timestamp) {
        this.time = timestamp;
    }

    /**
     * Returns true if the given event is of the same group and about the same app, i.e. the two
     * can open and close the same period.
     */
    public boolean isRelatedTo(AnalyticsEvent event) {
        // Objects.equals treats two null apps as equal, so events without an app are related
        // whenever their groups match; type and subgroup are ignored.
        return group == event.group && Objects.equals(app, event.app);
    }

    /**
     * Returns true if this event belongs to the group of the given event, as one of its children.
     */
    public boolean matches(AnalyticsEvent event) {
        // Example: an event with parentGroupId "g1" matches an event whose groupId is "g1"; an
        // event without a parent group id matches nothing.
        return parentGroupId != null && parentGroupId.equals(event.groupId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the enum names that CREATOR turns back with valueOf, so both sides must use the
        // same enum constants.
        dest.writeString(group.name());
        dest.writeString(type.name());
        dest.writeString(subGroup);
        dest.writeString(groupId);
        dest.writeString(parentGroupId);
        dest.writeString(rootId);
        dest.writeString(app);
        dest.writeString(appInfo);
        dest.writeString(appVersion);
        dest.writeString(device);
        dest.writeString(sdkVersion);
        dest.writeString(cloudSdkVersion);
        // A null time is written as -1, since writeLong cannot carry null.
        dest.writeLong(time == null ? -1 : time.getTime());
    }

    @Override
    public String toString() {
        return "AnalyticsEvent{" + group + "/" + type + ", app=" + app + ", groupId=" + groupId
                + ", parentGroupId=" + parentGroupId + ", time=" + time + "}";
    }
}
