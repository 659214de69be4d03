package com.bosch.myspin.serverimpl.whitelist;

import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;

import java.util.List;
import java.util.Map;

/**
 * Package specific data of a whitelist entry, created by {@link Builder}.
 */
public class PackageDescriptor {

    private boolean enabled;
    private boolean virtualApp;
    private boolean fullscreen;
    private boolean htmlContainerApp;
    private List<VehicleDataContainer> vehicleData;
    private String activityName;
    private String iconPath;
    private int displayMode;
    private List<Integer> allowedIds;
    private Map<String, String> parameters;
    private Map<String, String> metadata;
    private String launchArgs;
    private boolean skipCheck;
    private boolean skipValidation;
    /**
     * Boxed so that build() can tell an unset priority (null) from an explicit 0.
     */
    private Integer priority;

    /**
     * Creates a new instance of PackageDescriptor with default settings and values.
     */
    private PackageDescriptor() {
    }

    /**
     * Provides whether an application is enabled or not.
     * @return whether an application is enabled or not
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Shows, whether an application is virtual or not.
     * @return a boolean confirmation mark whether an application is virtual or not
     */
    boolean isVirtualApp() {
        return virtualApp;
    }

    /**
     * Shows, whether an application is an HTML container app or not.
     * @return a boolean confirmation mark whether an application is an HTML container app or not
     */
    boolean isHtmlContainerApp() {
        return htmlContainerApp;
    }

    /**
     * Shows, whether an application is full screen or not.
     * @return a boolean confirmation mark whether an application is full screen or not
     */
    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Retrieves the vehicle data.
     * @return the list of {@link VehicleDataContainer} objects
     */
    List<VehicleDataContainer> getVehicleData() {
        return vehicleData;
    }

    /**
     * Provides an activity name.
     * @return activity name
     */
    String getActivityName() {
        return activityName;
    }

    /**
     * Provides the path to the application icon.
     * @return path to the application icon
     */
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Provides the display mode for the application.
     * @return display mode
     */
    int getDisplayMode() {
        return displayMode;
    }

    /**
     * Retrieves the allowed IDs.
     * @return the list of allowed IDs
     */
    List<Integer> getAllowedIds() {
        return allowedIds;
    }

    /**
     * Provides a map of parameters.
     * @return A map containing the parameters of the entry,
     * identified by Strings that correspond to the parameter names
     */
    Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Retrieves the metadata entries for the App.
     * @return A map containing the metadata of the entry,
     * identified by Strings that correspond to the metadata identifiers
     */
    Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Retrieves the launch arguments for the App.
     * @return A string containing the launch arguments of the entry
     */
    String getLaunchArgs() {
        return launchArgs;
    }

    /**
     * Shows, whether the check should be skipped or not.
     * @return a mark whether the check should be skipped or not
     */
    public boolean isSkipCheck() {
        return skipCheck;
    }

    /**
     * Shows, whether the validation of the entry is skipped or not.
     * @return a mark whether the validation of the entry is skipped
     */
    boolean isSkipValidation() {
        return skipValidation;
    }

    /**
     * Provides the apps' priority.
     * @return apps' priority
     * @see Builder#setPriority(int)
     */
    int getPriority() {
        return priority;
    }

    /**
     * Builder class for creating {@link PackageDescriptor} objects.
     */
    public static class Builder {

        /**
         * Setters write straight into this single descriptor, and build() returns that same
         * instance. Setter calls after build() change the returned object, and repeated build()
         * calls return the same object.
         */
        private final PackageDescriptor entry;

        /**
         * Creates a new instance of Builder.
         */
        public Builder() {
            super();
            entry = new PackageDescriptor();
        }

        /**
         * Shows, whether an application is enabled or not.
         * @param enabled whether the application is enabled or not
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setEnabled(final boolean enabled) {
            // Every setter returns this so calls can be chained. The last call for a field wins.
            entry.enabled = enabled;
            return this;
        }

        /**
         * Shows, whether an application is virtual or not.
         * @param virtualApp whether the application is virtual or not
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setVirtualApp(final boolean virtualApp) {
            entry.virtualApp = virtualApp;
            return this;
        }

        /**
         * Shows, whether an application is full screen or not.
         * @param fullscreen whether an application is full screen or not
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setFullscreen(final boolean fullscreen) {
            entry.fullscreen = fullscreen;
            return this;
        }

        /**
         * Shows, whether an application is an HTML container app or not.
         * @param htmlContainerApp whether an application is an HTML container app or not
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setHtmlContainerApp(final boolean htmlContainerApp) {
            entry.htmlContainerApp = htmlContainerApp;
            return this;
        }

        /**
         * Shows, whether the validation of the entry is skipped or not.
         * @param skipValidation whether the validation of the entry is skipped or not
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setSkipValidation(final boolean skipValidation) {
            entry.skipValidation = skipValidation;
            return this;
        }

        /**
         * Sets vehicle data for a package.
         * @param vehicleData a list of vehicle data
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setVehicleData(final List<VehicleDataContainer> vehicleData) {
            // The list is stored by reference, not copied.
            entry.vehicleData = vehicleData;
            return this;
        }

        /**
         * Sets an activity name for a package.
         * @param activityName the name of the activity
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setActivityName(final String activityName) {
            entry.activityName = activityName;
            return this;
        }

        /**
         * Sets a path to an icon for a package.
         * @param iconPath a path to the icon
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setIconPath(final String iconPath) {
            entry.iconPath = iconPath;
            return this;
        }

        /**
         * Sets allowed IDs for a package.
         * @param allowedIds a list of allowed IDs for a package
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setAllowedIds(final List<Integer> allowedIds) {
            // Stored by reference. build() rejects an empty list unless validation is skipped.
            entry.allowedIds = allowedIds;
            return this;
        }

        /**
         * Sets parameters for a package, the translations of its name keyed by language.
         * @param parameters a map of parameters for a package
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setParameters(final Map<String, String> parameters) {
            entry.parameters = parameters;
            return this;
        }

        /**
         * Sets launch arguments for a package.
         * @param launchArgs launch arguments for a package
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setLaunchArgs(final String launchArgs) {
            entry.launchArgs = launchArgs;
            return this;
        }

        /**
         * Shows, whether the check should be skipped or not.
         * @param skipCheck whether the check should be skipped or not
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setSkipCheck(final boolean skipCheck) {
            entry.skipCheck = skipCheck;
            return this;
        }

        /**
         * Sets the priority for the apps' order.
         * @param priority priority number
         * @return a final instance of the {@link Builder} with an already applied setting
         */
        public Builder setPriority(final int priority) {
            // After this call, priority is no longer null, which build() requires unless
            // validation is skipped.
            entry.priority = priority;
            return this;
        }

        /**
         * Creates a new {@link PackageDescriptor} object with applied settings.
         * @return a new {@link PackageDescriptor} object with previously applied settings
         */
        public PackageDescriptor build() {
            // Unless skipValidation is set, build() requires non-null, non-empty allowedIds,
            // iconPath and activityName, plus a set priority. The null tests in the chain come
            // before the isEmpty calls that would otherwise dereference null. vehicleData,
            // parameters, metadata, launchArgs and displayMode are not checked.
            if (!entry.skipValidation &&
                (entry.allowedIds == null || entry.iconPath == null || entry.activityName == null
                || entry.allowedIds.isEmpty() || entry.iconPath.isEmpty() || entry.activityName.isEmpty()
                || entry.priority == null)) {
                throw new IllegalArgumentException("Package does not contain all needed information");
            }

            // This exclusivity check applies even when skipValidation is set. Because it runs
            // after the completeness check, missing data is reported first.
            if (entry.virtualApp && entry.htmlContainerApp) {
                throw new IllegalStateException("App cant be a virtual and html container app at the same time");
            }
            return entry;
        }

    }

}
