package com.bosch.myspin.launcherlib.internal;

import com.bosch.myspin.launcherlib.BlockScreenConfiguration;
import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;

/**
 * The public class represents the information about the IVI screen.
 *
 */
public class ConnectedScreenInfo implements BlockScreenConfiguration {
    private ConnectedScreenConfiguration screenConfiguration;
    private String title;
    /**
     * -1 marks a width or height that has not been set yet; each stays -1 until its setter is
     * called.
     */
    private int width = -1;
    private int height = -1;

    /**
     * The public constructor.
     *
     * @param screenConfiguration The screen configuration defines the target screen.
     * @param title The title of the target screen.
     */
    public ConnectedScreenInfo(ConnectedScreenConfiguration screenConfiguration, String title) {
        // The configuration and title are fixed at construction, and only the size can change
        // afterwards.
        this.screenConfiguration = screenConfiguration;
        this.title = title;
    }

    /**
     * Set screen width.
     *
     * @param width The screen width.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Set screen height.
     *
     * @param height The screen height.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Get the title of the target screen.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the target screen configuration.
     */
    ConnectedScreenConfiguration getScreenConfiguration() {
        return screenConfiguration;
    }

}
