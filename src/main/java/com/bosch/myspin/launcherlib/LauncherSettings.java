package com.bosch.myspin.launcherlib;

import com.bosch.myspin.keyboardlib.NewsException;

import java.util.List;
import java.util.Set;

/**
 * Settings and version information of the launcher.
 *
 * @see LauncherService#getSettings()
 */
public interface LauncherSettings extends StatusInfo {

    /**
     * @return all keyboards of the launcher
     */
    List<KeyboardInfo> getAvailableKeyboards();

    /**
     * @return the keyboards the head unit may show
     */
    List<KeyboardInfo> getPreferredKeyboards();

    /**
     * Set the keyboards the head unit may show.
     *
     * @param keyboards the keyboards
     * @throws NewsException during an established connection
     */
    void setPreferredKeyboards(Set<KeyboardInfo> keyboards) throws NewsException;

    /**
     * @return true if the current whitelist enables the focus control
     */
    boolean isFocusControlEnabled();
}
