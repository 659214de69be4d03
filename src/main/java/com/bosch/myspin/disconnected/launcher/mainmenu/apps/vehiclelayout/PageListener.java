package com.bosch.myspin.disconnected.launcher.mainmenu.apps.vehiclelayout;

/**
 * Host of the vehicle layout, told when the shown page changed or was refreshed.
 */
public interface PageListener {

    /**
     * The shown layout page changed.
     */
    void refresh();
}
