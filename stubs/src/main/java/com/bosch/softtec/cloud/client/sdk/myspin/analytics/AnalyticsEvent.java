// Stands in for the cloud client library's analytics event (com.bosch.softtec.cloud.client.sdk.myspin.analytics).
package com.bosch.softtec.cloud.client.sdk.myspin.analytics;

import com.bosch.softtec.cloud.client.sdk.myspin.common.Language;
import com.bosch.softtec.cloud.client.sdk.myspin.common.Region;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * One analytics event as it is sent to the analytics cloud. Events of one START/STOP pair share
 * a group id; the timestamp is the creation time unless set.
 */
public class AnalyticsEvent {

    private EventAction eventAction;
    private EventType eventType;
    private String appId;
    private String appVersion;
    private String cloudSdkVersion;
    private int createdOffset;
    private String groupId;
    private Language language;
    private String launcherId;
    private String launcherVersion;
    private String parentGroupId;
    private byte[] payload;
    private List<AnalyticsEventProperty> properties;
    private Region region;
    private String sdkVersion;
    private long timestamp;

    public AnalyticsEvent(String appId, String appVersion, EventType eventType, EventAction eventAction,
            String sdkVersion, String groupId) {
        this(appId, appVersion, eventType, eventAction, sdkVersion, groupId, null);
    }

    public AnalyticsEvent(String appId, String appVersion, EventType eventType, EventAction eventAction,
            String sdkVersion, String groupId, String cloudSdkVersion) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.eventType = eventType;
        this.eventAction = eventAction;
        this.sdkVersion = sdkVersion;
        this.groupId = groupId;
        this.cloudSdkVersion = cloudSdkVersion;
        this.timestamp = System.currentTimeMillis();
        // Offset of the local time zone at creation, in minutes.
        this.createdOffset = TimeZone.getDefault().getOffset(timestamp) / 60000;
    }

    public EventAction getEventAction() {
        return eventAction;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCloudSdkVersion() {
        return cloudSdkVersion;
    }

    public void setCloudSdkVersion(String cloudSdkVersion) {
        this.cloudSdkVersion = cloudSdkVersion;
    }

    public int getCreatedOffset() {
        return createdOffset;
    }

    public void setCreatedOffset(int createdOffset) {
        this.createdOffset = createdOffset;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getLauncherId() {
        return launcherId;
    }

    public void setLauncherId(String launcherId) {
        this.launcherId = launcherId;
    }

    public String getLauncherVersion() {
        return launcherVersion;
    }

    public void setLauncherVersion(String launcherVersion) {
        this.launcherVersion = launcherVersion;
    }

    public String getParentGroupId() {
        return parentGroupId;
    }

    public void setParentGroupId(String parentGroupId) {
        this.parentGroupId = parentGroupId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public List<AnalyticsEventProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<AnalyticsEventProperty> properties) {
        this.properties = properties;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /** @return the event time in milliseconds since the epoch */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimestamp(Calendar calendar) {
        this.timestamp = calendar.getTimeInMillis();
        this.createdOffset = calendar.getTimeZone().getOffset(timestamp) / 60000;
    }
}
