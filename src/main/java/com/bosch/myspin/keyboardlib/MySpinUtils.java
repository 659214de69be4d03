package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbAccessory;
import android.util.Log;

import com.bosch.myspin.launcherlib.Region;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MySpinUtils {
    
    /**
     * Searches for mySPIN-Service.
     * 
     * @return The package name of the mySPIN-Service if more than one service was found, otherwise null.
     * @throws RuntimeException in case that the mySPIN-Service could not be found.
     */
    public static String findMySpinServicePackage(Context context) {
        // Returning null means exactly one service was found, not that none was found. None found
        // throws instead.
        String result = null;
        Intent searchIntent = new Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE");
        List<ResolveInfo> possibleMatches = context.getPackageManager().queryIntentServices(searchIntent, 0);
        if (possibleMatches != null && !possibleMatches.isEmpty()) {
            // Only the first two matches are ever inspected.
            if (possibleMatches.size() > 1) {
                // inspect again, we got more than one service which is implementing this ACTION
                String matchingPackageName = possibleMatches.get(0).serviceInfo.packageName;
                // The first match is skipped if it has no package name or belongs to this app
                // itself, and the second match is used instead.
                if (matchingPackageName == null || matchingPackageName.equals(context.getPackageName())) {
                    // check the next one
                    matchingPackageName = possibleMatches.get(1).serviceInfo.packageName;
                    if (matchingPackageName == null) {
                        // A placeholder is returned when the second match also has no package
                        // name.
                        matchingPackageName = "UNDEFINED";
                    }
                }
                result = matchingPackageName;
            } else {
                // only one match, this is the service
                result = null;
            }
        } else {
            // A missing service is treated as fatal rather than reported through the return value.
            throw new RuntimeException("Fatal error: A mySPIN-Service could not be found!");
        }
        return result;
    }

    /**
    * mySPIN License check method
    * Retrieve the current timestamp from the apps device and compare with the limited lease date
    * @return true if current time is not after the expiry date
    */
    public static boolean isLicenseValid() {
        // Calendar.getInstance() keeps the current time of day and set() changes only the date.
        // The cutoff therefore falls at today's clock time on the expiry day, not at midnight.
        Calendar limitedLeaseDate = Calendar.getInstance();
        // Set the expiry date
        limitedLeaseDate.set(2099, Calendar.JANUARY, 1);
        // Get the current date from the device
        Calendar currentDate = Calendar.getInstance();
        // Valid as long as the current time is not after the limited lease time
        return !currentDate.after(limitedLeaseDate);
    }


    /**
     * Get app version (Version Name and Version Code) for package identifier
     * @param packageIdentifier package identifier for version to retrieve
     * @return String representation of version information for given package as VersionName.VersionCode
     */
    public static String getAppVersion(Context packageContext, String packageIdentifier)
    {
        // "999" is returned when the identifier is null, the package is not installed, or
        // versionName is null or empty.
        String version = "999" ; // 999 if no version could be found

        if (packageIdentifier != null)
        {
            try
            {
                PackageManager packageManager = packageContext.getPackageManager();

                // get version string
                PackageInfo info = packageManager.getPackageInfo(packageIdentifier, 0);
                String versionName = info.versionName;
                // Only the last four digits of the version code are kept. For example, name "2.1"
                // with code 1234567 gives "2.1.4567".
                String versionCode = String.valueOf(info.versionCode % 10000);
                if (versionName != null && !versionName.isEmpty())
                    version = versionName + "." + versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.w("MS-LL:Utils", "Cannot find app with package id " + packageIdentifier);
            }
        }
        return version;
    }


    public enum AccessoryType {
        UNKNOWN,
        JLR_NGI,
        JLR_NLI,
        JLR_PCV
    }
    
    /**
     * Detects the accessory type by checking for known manufacturer and model names.
     * @param accessory The Accessory connected to the device.
     * @return the accessory type.
     */
    public static AccessoryType detectAccessoryType(UsbAccessory accessory) {
        // Determine the accessory type by checking for known manufacturer and model names.
        String manufacturer = accessory.getManufacturer();
        // May be null; the model check below depends on whether it is present.
        String accesoryDescription = accessory.getDescription();
        String model = accessory.getModel();

        // head units with manufacturer "Jaguar" or "Land Rover"
        if (manufacturer.equalsIgnoreCase("Jaguar") ||
                manufacturer.equalsIgnoreCase("Land Rover")) {
            // return the accessory type
            return AccessoryType.JLR_NGI;
        }
        
        // The manufacturer-only match above wins before the model is ever consulted.
        if (manufacturer.equalsIgnoreCase("Denso") && model.equalsIgnoreCase("JLR-PCV-Gen2.1")) {
            // A null description selects one type. Any description, even an empty one, selects the
            // other.
            if (null==accesoryDescription)
            {
                // no description means a PCV head unit
                return AccessoryType.JLR_PCV;
            } else
                // a description means an NLI head unit
                return AccessoryType.JLR_NLI;
        }

        return AccessoryType.UNKNOWN;
    }

    /**
     * Checks if optional {@link Region} matches ISO 3166 location of China.
     * @param region Region to check or null for determination
     * @return true if Region is CHINA, false otherwise
     */
    public static boolean isChinaRegion(Region region) {
        // A null region gives false. The comparison ignores case against Locale.CHINA's country
        // code, "CN".
        return region != null && region.getCountryCode().equalsIgnoreCase(Locale.CHINA.getCountry());
    }
}
