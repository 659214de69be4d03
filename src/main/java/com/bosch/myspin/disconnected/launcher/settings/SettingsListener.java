package com.bosch.myspin.disconnected.launcher.settings;

/**
 * Told when a setting shown on a settings page was changed on a sub page.
 */
public interface SettingsListener {

    /**
     * The contact name order was changed.
     */
    void onNameOrderChanged();
}
