package com.bosch.myspin.serverimpl.whitelist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package information of a whitelist entry, passed on as a {@link Parcelable}.
 */
public class PackageInfo implements Parcelable {
    private static final LogCategory logCategory = LogCategory.Config;

    /**
     * Parcelable requires a public static field named CREATOR. Both methods delegate to the
     * private Parcel constructor.
     */
    public final static Parcelable.Creator<PackageInfo> CREATOR = new Creator<PackageInfo>() {
        public PackageInfo[] createPackageInfoArray(int size) {
            return new PackageInfo[size];
        }

        public PackageInfo createPackageInfo(Parcel in) {
            return new PackageInfo(in);
        }

        @Override
        public PackageInfo createFromParcel(Parcel source) {
            return createPackageInfo(source);
        }

        @Override
        public PackageInfo[] newArray(int size) {
            return createPackageInfoArray(size);
        }
    };

    /**
     * Identity rests on packageId: equals dereferences the other instance's value, and the public
     * constructor maps null to empty.
     */
    private String packageName = "";
    private String packageId = "";
    private String activityName;
    private boolean enabled;
    private boolean virtualApp;
    private boolean htmlContainerApp;
    private ArrayList<VehicleDataContainer> vehicleData;
    private Map<String, String> parameters;
    private String iconPath;
    private Map<String, String> metadata;
    private List<Integer> allowedIds;
    private int displayMode;
    private String launchArgs;
    private boolean skipCheck;
    private boolean fullscreen;
    private boolean skipValidation;
    private int priority;

    public PackageInfo() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: two strings, the
     * six-flag array, the vehicle list, then the remaining fields. Any change on one side must be
     * mirrored on the other.
     */
    private PackageInfo(Parcel in) {
        packageName = in.readString();
        packageId = in.readString();

        // the booleans are passed as one array
        boolean[] booleans = new boolean[6];
        in.readBooleanArray(booleans);
        // Indices 0 to 5 carry the same flags as in writeToParcel.
        enabled = booleans[0];
        virtualApp = booleans[1];
        htmlContainerApp = booleans[2];
        skipCheck = booleans[3];
        fullscreen = booleans[4];
        skipValidation = booleans[5];

        // This class loader is passed so parceled VehicleDataContainer elements and map values can
        // be instantiated.
        vehicleData = in.readArrayList(PackageInfo.class.getClassLoader());
        activityName = in.readString();
        parameters = in.readHashMap(PackageInfo.class.getClassLoader());
        iconPath = in.readString();
        metadata = in.readHashMap(PackageInfo.class.getClassLoader());
        allowedIds = in.readArrayList(PackageInfo.class.getClassLoader());
        displayMode = in.readInt();
        launchArgs = in.readString();
        priority = in.readInt();
    }

    /**
     * Creates a new instance of PackageInfo.
     * @param packageName package name
     * @param packageId package id
     * @param entry object of class {@link PackageDescriptor}, it contains package specific information
     */
    public PackageInfo(final String packageName, final String packageId, final PackageDescriptor entry) {
        // Null ids become empty strings, so getters and equals never see null from this
        // constructor.
        this.packageName = packageName == null ? "" : packageName;
        this.packageId = packageId == null ? "" : packageId;
        enabled = entry.isEnabled();
        virtualApp = entry.isVirtualApp();
        htmlContainerApp = entry.isFullscreen();
        fullscreen = entry.isHtmlContainerApp();
        skipValidation = entry.isSkipValidation();

        // Only vehicleData is copied. Parameters, metadata and allowedIds keep the descriptor's
        // own collections, so later changes to those show through here.
        vehicleData = entry.getVehicleData() != null ? new ArrayList<>(entry.getVehicleData())
                : new ArrayList<>();
        activityName = entry.getActivityName() != null ? entry.getActivityName() : "";
        parameters = entry.getParameters() != null ? entry.getParameters() : new HashMap<>();
        iconPath = entry.getIconPath() != null ? entry.getIconPath() : "";
        metadata = entry.getMetadata() != null ? entry.getMetadata() : new HashMap<>();
        allowedIds = entry.getAllowedIds() != null ? entry.getAllowedIds() : new ArrayList<>();
        displayMode = entry.getDisplayMode();
        // launchArgs is not defaulted and may stay null. writeString accepts null.
        launchArgs = entry.getLaunchArgs();
        skipCheck = entry.isSkipCheck();
        priority = entry.getPriority();
    }

    /**
     * Provides an application package name.
     * @return application package name
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Provides an activity name.
     * @return activity name
     */
    public String getActivityName() {
        return activityName;
    }

    /**
     * Provides a package id.
     * @return an application package id
     */
    public String getPackageId() {
        return packageId;
    }

    /**
     * Shows, whether an application is virtual or not.
     * @return a boolean confirmation mark whether an application is virtual or not
     */
    public boolean isVirtualApp() {
        return virtualApp;
    }

    /**
     * Shows, whether an application is full screen or not.
     * @return a boolean confirmation mark whether an application is full screen or not
     */
    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Shows, whether the validation of the entry is skipped or not.
     * @return a mark whether the validation of the entry is skipped
     */
    public boolean isSkipValidation() {
        return skipValidation;
    }

    /**
     * Shows, whether an application is an HTML container app or not.
     * @return a boolean confirmation mark whether an application is an HTML container app or not
     */
    public boolean isHtmlContainerApp() {
        return htmlContainerApp;
    }

    /**
     * Provides the display mode for the application.
     * @return display mode
     * @see PackageDescriptor#getDisplayMode()
     */
    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Retrieves the allowed IDs.
     * @return the list of allowed IDs
     */
    public List<Integer> getAllowedIds() {
        return allowedIds;
    }

    /**
     * Retrieves the metadata entries for the App.
     * @return A map containing the metadata of the entry,
     * identified by Strings that correspond to the metadata identifiers
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Provides the path to the application icon.
     * @return path to the application icon
     */
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Retrieves the parameters for the App.
     * @return A map containing the parameters of the entry,
     * identified by Strings that correspond to the parameter names
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Retrieves the vehicle data of the whitelist entry.
     * @return The list of vehicle data of this whitelist entry
     */
    public List<VehicleDataContainer> getVehicleData() {
        return vehicleData;
    }

    /**
     * Retrieves the launch arguments for the App.
     * @return A string containing the launch arguments of the entry
     */
    public String getLaunchArgs() {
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
     * Provides the apps' priority.
     * @return apps' priority
     */
    public int getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only packageId, so entries that differ in every other field are still
        // equal.
        if (o != null && o.getClass() == this.getClass() &&
                ((PackageInfo) o).getPackageId().equals(this.packageId)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because only packageId is hashed. A null id gives 31 * 1 + 0 =
        // 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((packageId == null) ? 0 : packageId.hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that the private constructor reads back.
        dest.writeString(packageName);
        dest.writeString(packageId);

        // the booleans are passed as one array
        boolean[] booleans = new boolean[6];
        booleans[0] = enabled;
        booleans[1] = virtualApp;
        booleans[2] = htmlContainerApp;
        booleans[3] = skipCheck;
        booleans[4] = fullscreen;
        booleans[5] = skipValidation;
        dest.writeBooleanArray(booleans);

        dest.writeList(vehicleData);
        dest.writeString(activityName);
        dest.writeMap(parameters);
        dest.writeString(iconPath);
        dest.writeMap(metadata);
        dest.writeList(allowedIds);
        dest.writeInt(displayMode);
        dest.writeString(launchArgs);
        dest.writeInt(priority);
    }

    /**
     * Provides an application icon as Bitmap instance.
     * @param path icon path
     * @return a Bitmap instance of the application icon
     */
    public static Bitmap getAppIcon(String path) {
        // Returns null for a null or empty path, a missing file, or data that cannot be decoded.
        // The size check below only picks the log message, and the decoded bitmap is returned
        // unchanged.
        MySpinLogger.logDebug(logCategory, "PackageInfo/getAppIcon for path: " + path);
        Bitmap icon = null;
        if (path == null || path.isEmpty()) {
            MySpinLogger.logError(logCategory, "PackageInfo/getAppIcon path for the icon not specified, abort");
            return null;
        }

        try {
            FileInputStream imginputstream = new FileInputStream(path);
            icon = BitmapFactory.decodeStream(imginputstream);

        } catch (FileNotFoundException e) {
            MySpinLogger.logError(logCategory, "PackageInfo/getAppIcon exception while reading the icon occurred: " + e.toString());
        }

        if (icon != null && icon.getHeight() > 0 && icon.getWidth() > 0) {
            MySpinLogger.logDebug(logCategory, "PackageInfo/getAppIcon successful icon retrieval");
        } else {
            MySpinLogger.logError(logCategory, "PackageInfo/getAppIcon icon could not be retrieved");
        }
        return icon;
    }

}
