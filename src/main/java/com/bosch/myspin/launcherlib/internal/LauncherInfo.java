/*
 * Answers launcher-status queries by reading the context's resources, the server singleton, the
 * launcher preferences and the current whitelist, and hands keyboard listing to KeyboardRegistry
 * and keyboard selection to MySpinSettingsImpl. Version values are wrapped in the inner
 * VersionInfo, built either from explicit integers or by extracting digit runs from a version
 * name. The only state is the context given at construction, and each getter reads fresh values on
 * every call.
 */
package com.bosch.myspin.launcherlib.internal;

import android.content.Context;
import android.content.res.Resources;

import com.bosch.myspin.keyboardlib.MySpinServer;
import com.bosch.myspin.keyboardlib.NewsException;
import com.bosch.myspin.launcherlib.KeyboardInfo;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherSettings;
import com.bosch.myspin.launcherlib.StatusInfo;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.launcherlib.ResourceIds;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains information about the mySPIN-Launcher
 */
class LauncherInfo implements com.bosch.myspin.keyboardlib.ControllerInfo, LauncherSettings {

    private Context mContext;

    /**
     * Constructor
     *
     * @param context the current {@link android.content.Context}
     */
    LauncherInfo(Context context) {
        mContext = context;
    }

    @Override
    public com.bosch.myspin.launcherlib.SystemInfo.Version getLauncherVersion() {
        Resources res = mContext.getResources();
        // The four resource integers become major, minor, patch and build in this argument order.
        return new VersionInfo(res.getInteger(ResourceIds.LayoutIds.layoutId2),
                res.getInteger(ResourceIds.LayoutIds.layoutId4),
                res.getInteger(ResourceIds.LayoutIds.layoutId3),
                res.getInteger(ResourceIds.LayoutIds.layoutId1));
    }

    @Override
    public com.bosch.myspin.launcherlib.SystemInfo.Version getServerVersion() {
        // The server's version name is parsed by the string constructor, so "3.1.2" yields
        // 3.1.2.0.
        return new VersionInfo(MySpinServer.getInstance().getVersionName());
    }

    @Override
    public String getServerName() {
        return MySpinServer.getInstance().getName();
    }

    @Override
    public String getProviderName() {
        return LauncherManager.getInstance().getLauncher().getCurrentProvider().getName();
    }

    @Override
    public com.bosch.myspin.launcherlib.SystemInfo.Version getSdkVersion() {
    	// Patch and build are zero, so toString gives "2.7" and getFullVersion appends an
    	// underscore and the tag.
    	return new VersionInfo(2, 7, 0, 0, "a9258cc");
    }

    @Override
    public List<KeyboardInfo> getAvailableKeyboards() {
        return KeyboardRegistry.getKeyboards(mContext);
    }

    @Override
    public List<KeyboardInfo> getPreferredKeyboards() {
        return KeyboardRegistry.getAllowedKeyboards(mContext);
    }

    @Override
    public void setPreferredKeyboards(Set<KeyboardInfo> keyboards) throws NewsException {
        // Any NewsException from the selection propagates to the caller unchanged.
        new MySpinSettingsImpl(mContext).selectApps(keyboards);
    }

    @Override
    public boolean isFocusControlEnabled() {
        // The whitelist options are touch = 1, focus = 2.
        return (new WhitelistManager(mContext).getCurrentWhitelist().getFocusPriorityFlags() & 2) != 0;
    }

    @Override
    public StatusInfo.Status getStatus() {
        return SdkInfo.getInstance().isConnected() ? StatusInfo.Status.CONNECTED : StatusInfo.Status.DISCONNECTED;
    }

    @Override
    public String getDescription() {
        return LauncherPreferences.getInstance(mContext).getIviProtocolVersion();
    }

    @Override
    public String getName() {
        StringBuilder info = new StringBuilder();
        LauncherPreferences prefs = LauncherPreferences.getInstance(mContext);

        String value = prefs.getIviMainmicroVersion();
        // An empty value is shown as "-" so each of the four slots keeps its position, as in "1.2
        // / - / - / Head Unit".
        info.append("".equals(value) ? "-" : value).append(" / ");

        value = prefs.getIviSubmicroVersion();
        info.append("".equals(value) ? "-" : value).append(" / ");

        value = prefs.getIviCansignalVersion();
        info.append("".equals(value) ? "-" : value).append(" / ");

        value = prefs.getIviInfotainmentName();
        info.append("".equals(value) ? "-" : value);

        String result = info.toString();
        // Nothing is known at all, so report no information
        if ("- / - / - / -".equals(result)) {
            result = "";
        }
        return result;
    }

    /**
     * Version information of the launcher
     */
    private class VersionInfo implements com.bosch.myspin.launcherlib.SystemInfo.Version {

        private int major;
        private int minor;
        private int patch;
        private int build;
        private String tag;

        /**
         * Reads up to four numbers from the given version name.
         */
        VersionInfo(String versionName) {
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(versionName);
            int[] vers = new int[] {0,0,0,0};
            // Parsing stops after four numbers or when no digit run remains; extra runs are
            // ignored and missing ones stay 0, so "1.4.2-beta7-x9" gives 1, 4, 2, 7. A digit run
            // too large for int makes Integer.valueOf throw NumberFormatException.
            for (int i = 0; m.find() && i < 4; i++) {
            	vers[i] = Integer.valueOf(m.group(0));
            }
            major = vers[0];
            minor = vers[1];
            patch = vers[2];
            build = vers[3];
        }

        /**
         * Creates a version without a tag.
         */
        VersionInfo(int major, int minor, int patch, int build) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
            this.build = build;
        }

        /**
         * Creates a version with a tag that is appended to the full version string.
         */
        VersionInfo(int major, int minor, int patch, int build, String tag) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
            this.build = build;
            this.tag = tag;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getPatch() {
            return patch;
        }

        public int getBuild() {
            return build;
        }

        @Override
        public String toString() {
            String result = getMajor() + "." + getMinor();
            if (getPatch() != 0 || getBuild() != 0) {
                result += "." + getPatch();
            }
            if (getBuild() != 0) {
                result += "." + getBuild();
            }
            return result;
        }

        @Override
        public String getFullVersion() {
            // Only the five-argument constructor sets a tag; otherwise it is null and the full
            // version equals toString, as it also does for a blank tag.
            return toString() + ((tag != null && !tag.trim().isEmpty()) ? "_" + tag : "");
        }
    }

}
