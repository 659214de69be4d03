package com.bosch.myspin.launcherlib.internal;

import com.bosch.myspin.keyboardlib.ServiceLocator;

/**
 * Special app info that stands for the embedded navigation app.
 * It has neither a package name nor a URL, so callers must handle it specially.
 */
class EmbeddedNavigationApp extends AppInfoImpl {

    @Override
    public boolean isAvailable() {
        // This is queried on every call, so availability follows the current navigation state.
        return ServiceLocator.getInstance().isEmbeddedNavigationAvailable();
    }

    @Override
    public String getPackageName() {
        return "";
    }

    @Override
    public String getKey() {
        return "#EMBEDDED_NAVIGATION";
    }

    @Override
    public String getUrl() {
        return "";
    }

    /**
     * Being embedded makes isAvailableApp look up its intent in this package by title.
     */
    @Override
    public boolean isEmbedded() {
        return true;
    }

}
