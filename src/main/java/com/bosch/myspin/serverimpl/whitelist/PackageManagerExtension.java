package com.bosch.myspin.serverimpl.whitelist;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.text.TextUtils;

import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lookups through Android's PackageManager for the myspin intent actions, plus splitting of the
 * whitelist into binder-sized chunks.
 */
public class PackageManagerExtension {

    private static final LogCategory logCategory = LogCategory.SDKMain;
    private final String appPackage;
    private PackageManager packageManager;

    /**
     * Creates a new instance of PackageManagerExtension
     * @param manager Android package manager
     * @param appPackage package name of the application
     */
    public PackageManagerExtension(PackageManager manager, String appPackage) {
        // Rejected here because the query methods use packageManager without further null checks.
        if (manager == null) {
            throw new IllegalArgumentException("Argument packageManager must not be null");
        }
        packageManager = manager;
        // appPackage is not checked. It is the target package of getLaunchIntentForActivity and
        // getHtmlContainerAppIntent.
        this.appPackage = appPackage;
    }

    /**
     * Queries the given package for an activity that handles the "com.bosch.myspin.action.INITIATE_NAVIGATION"
     * intent.
     * @param packageName the package to search in
     * @param activityName the specific activity name which should be able to launch the intent or
     * <code>null</code> to just resolve the first activity with a matching intent filter.
     * @return the intent to launch (use {@link android.content.Context#startActivity(android.content.Intent)}) or
     * <code>null</code> if no matching activity could be found or the given activity was not exported.
     */
    public Intent queryMySpinNavigationIntent(final String packageName, final String activityName) {
        MySpinLogger.logDebug(logCategory, "PackageManagerExtension/queryMySpinNavigationIntent(" + packageName + ", "
            + activityName + ")");
        // A null or empty package returns null without querying. setPackage limits the query to
        // that one package.
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        Intent query = new Intent("com.bosch.myspin.action.INITIATE_NAVIGATION");
        query.setPackage(packageName);
        List<ResolveInfo> infos = packageManager.queryIntentActivities(query, 0);
        if (infos.isEmpty()) {
            return null;
        }
        Intent intent = null;
        ResolveInfo resolvedInfo = null;
        // With a name given, only the first resolved entry with that exact class name counts. If
        // it is not exported, the search stops and null is returned. If no entry matches, intent
        // stays null.
        if (activityName != null) {
            for (ResolveInfo info : infos) {
                if (info.activityInfo.name.equals(activityName)) {
                    if (info.activityInfo.exported) {
                        intent = new Intent(query);
                        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        resolvedInfo = info;
                        break;
                    } else {
                        MySpinLogger.logWarning(logCategory, "PackageManagerExtension/queryMySpinNavigationIntent, " + "activity "
                            + info.activityInfo + " is not exported");
                        resolvedInfo = null;
                        break;
                    }
                }
            }
        } else {
            // Without a name, only the first resolved activity is considered. Later entries are
            // not tried if it is not exported.
            resolvedInfo = infos.get(0);
            if (resolvedInfo.activityInfo.exported) {
                intent = new Intent(query);
                intent.setClassName(infos.get(0).activityInfo.packageName, infos.get(0).activityInfo.name);
            } else {
                MySpinLogger.logWarning(logCategory, "PackageManagerExtension/queryMySpinNavigationIntent, " + "activity "
                    + infos.get(0) + " is not exported");
            }
        }
        // resolvedInfo is always set when intent is non-null, because both are assigned together.
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // For standard-mode activities, SINGLE_TOP makes an instance already on top receive
            // the intent instead of a new instance being stacked.
            if (resolvedInfo.activityInfo.launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }
        return intent;
    }

    /**
     * Returns a "myspin aware" intent to start the apps' activity.
     * If the given package contains a "com.bosch.myspin.action.MAIN" action, the intent targeting
     * this action is returned, otherwise the returned intent is {@link PackageManager#getLaunchIntentForPackage(String)}
     * @param packageName apps' package name
     * @return intent to start apps' activity or <code>null</code> if requested action was not found
     */
    public Intent getMySpinLaunchIntentForPackage(String packageName) {
        MySpinLogger.logDebug(logCategory, "PackageManagerExtension/getMySpinLaunchIntentForPackage(" + packageName + ")");
        // A null packageName skips the lookup and ends in the warning below with a null result.
        if (packageName != null) {
            Intent launchIntent = new Intent("com.bosch.myspin.action.MAIN");
            launchIntent.setPackage(packageName);
            List<ResolveInfo> activityList = packageManager.queryIntentActivities(launchIntent, 0);
            if (activityList.size() > 0) {
                ResolveInfo info = activityList.get(0);
                // Only the first match is used. If it is not exported, null is returned without
                // falling back to the default launch intent.
                if (info.activityInfo.exported) {
                    Intent intent = new Intent("com.bosch.myspin.action.MAIN");
                    intent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MySpinLogger.logDebug(logCategory, "PackageManagerExtension/resolved activity with MY_SPIN_MAIN"
                        + info.activityInfo.name);
                    return intent;
                } else {
                    MySpinLogger.logWarning(logCategory, "PackageManagerExtension/getMySpinLaunchIntentForPackage, activity "
                        + info.activityInfo + " is not exported");
                    return null;
                }
            } else {
                MySpinLogger.logWarning(logCategory, "PackageManagerExtension/Starting an application that uses an outdated ServerSDK!");
                // The fallback is used only when no activity in the package declares the MAIN
                // action. getLaunchIntentForPackage may return null, which leads to the warning
                // and a null result.
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    return intent;
                }
            }
        }
        MySpinLogger.logWarning(logCategory, "PackageManagerExtension/no activity found for " + packageName);
        return null;
    }

    /**
     * Divides the whole whitelist into chunks of whitelist entries whose accumulated parceled size stays below
     * 512 KB each.
     * @param whitelist whole whitelist given as a list of whitelist entries
     * @return list of whitelist entry chunks, or <code>null</code> if the given whitelist is empty
     */
    public static List<List<PackageInfo>> divideWhitelistIntoParts(final List<PackageInfo> whitelist) {
        MySpinLogger.logDebug(logCategory, "WhitelistUtils/divideWhitelistIntoParts");
        if (whitelist == null || whitelist.isEmpty()) {
            MySpinLogger.logInfo(logCategory, "WhitelistUtils/divideWhitelistIntoParts given whitelist is empty, abort");
            return null;
        }
        List<List<PackageInfo>> chunksVector = new ArrayList<List<PackageInfo>>();
        // 512 * 1024 = 524288 bytes. Math.floor of an int product changes nothing.
        final int binderTransactionBufferMaximumSizeInBytes = (int) Math.floor(512 * 1024); // 512 KB
        List<PackageInfo> chunk = new ArrayList<PackageInfo>();
        int dataSizeOfAcumulatedEntriesInBytes = 0;
        int numberOfChunks = 0;
        Parcel p = null;
        for (PackageInfo entry : whitelist) {
            // Each entry is parceled on its own. The sum of these separate sizes is the estimate
            // for a chunk's size.
            p = Parcel.obtain();
            entry.writeToParcel(p, 0);
            final int entrySize = p.dataSize();
            // The limit is tested before the entry is added. For example, with 300000 bytes
            // accumulated and a 250000-byte entry, 550000 >= 524288, so the current chunk is
            // closed and the entry starts a new one at 250000.
            if ((dataSizeOfAcumulatedEntriesInBytes + entrySize) >= binderTransactionBufferMaximumSizeInBytes) {
                // A copy is stored because chunk is cleared and reused for the next part.
                chunksVector.add(new ArrayList<PackageInfo>(chunk));
                chunk.clear();
                numberOfChunks++;
                dataSizeOfAcumulatedEntriesInBytes = 0;
            }
            dataSizeOfAcumulatedEntriesInBytes += entrySize;
            chunk.add(entry);
        }
        // The remaining entries form the last chunk. A non-empty input therefore always yields at
        // least one chunk.
        if (chunk.size() > 0) {
            chunksVector.add(new ArrayList<PackageInfo>(chunk));
            numberOfChunks++;
        }
        MySpinLogger.logDebug(logCategory, "WhitelistUtils/divideWhitelistIntoParts ready, there are: " + numberOfChunks + " chunks.");
        return chunksVector;
    }

    /**
     * Checks manifest of a bundle for a special metadata tag which shows that application uses MySPIN Server SDK.
     * @param packageName a package name
     * @return boolean flag whether a package uses the MySPIN Server SDK
     */
    public boolean isAppUsingMySpinMetadataTag(final String packageName) {
        MySpinLogger.logDebug(logCategory, "WhitelistUtils/isAppUsingMySpinMetadataTag with package name: " + packageName);
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. The NullPointerException catch
            // turns that into false, as for an unknown package. Only the key's presence is
            // checked, not its value.
            return (ai.metaData.containsKey("usesMySPINServerSDK"));
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Queries all activities with the "com.bosch.myspin.action.MAIN" intent filter and returns the packages of
     * every exported activity which has the proper filter.
     * @return a set of all packages which contain the "com.bosch.myspin.action.MAIN" action in their
     * activities list
     */
    public Set<String> getAppsWithMySpinActionIntentFilter() {
        MySpinLogger.logDebug(logCategory, "WhitelistUtils/getAppsWithMySpinActionIntentFilter");
        Set<String> apps = new HashSet<String>();
        Intent intent = new Intent("com.bosch.myspin.action.MAIN");
        final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo activity : activities) {
            // Unexported activities are skipped. The set keeps a package only once even if several
            // activities match.
            if (activity.activityInfo.exported) {
                apps.add(activity.activityInfo.packageName);
            }
        }
        return apps;
    }

    /**
     * @param activityClazzName name of the class of the targeted activity
     * @return a new intent to launch the given activity
     */
    public Intent getLaunchIntentForActivity(String activityClazzName) {
        // Explicit component in appPackage, so no intent resolution takes place. NEW_TASK allows
        // starting it from a non-activity context.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(appPackage, activityClazzName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Creates an intent for launching HTML container apps.
     * @param activityClazzName name of the class of the targeted activity
     * @param appId id of the HTML container app
     * @return a new intent to launch the given activity
     */
    public Intent getHtmlContainerAppIntent(String activityClazzName, String appId) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(appPackage, activityClazzName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The container app id travels as an extra under this key. A null appId is stored as a
        // null extra.
        intent.putExtra("com.bosch.myspin.EXTRA_HTML_CONTAINER_APP_ID", appId);
        return intent;
    }
}
