package com.bosch.myspin.launcherlib;

import android.content.Context;
import android.widget.RemoteViews;

import com.bosch.myspin.launcherlib.internal.ConnectedScreenInfo;
import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;

/**
 * Builder for creating {@link BlockScreenConfiguration}.
 */
public class BlockScreenBuilder {

    /**
     * Holds most block screen settings. The two icon ids and the caption are kept apart because
     * build() turns them into RemoteViews and a ConnectedScreenInfo.
     */
    private ConnectedScreenConfiguration.Builder configBuilder = new ConnectedScreenConfiguration.Builder();
    /**
     * In build(), only -1 counts as "no icon" for this id and for manualDisconnectIconId.
     */
    private int iconId = -1;
    private int manualDisconnectIconId = -1;
    private String caption;

    /**
     * Enables the manual disconnect option.
     *
     * @param isSelectable true, if it should be able to activate the manual disconnect option
     * @return the {@link BlockScreenBuilder}
     */
    public BlockScreenBuilder setManualDisconnectEnabled(boolean isSelectable) {
        // Only true is passed on. A later call with false does not undo an earlier true on this
        // builder.
        if (isSelectable) {
            configBuilder.setManualDisconnectEnabled(isSelectable);
        }
        return this;
    }

    /**
     * Set the title for the block screen.
     *
     * @param blockScreenText the title
     * @return the {@link BlockScreenBuilder}
     */
    public BlockScreenBuilder setTitle(String blockScreenText) {
        configBuilder.setTitle(blockScreenText);
        return this;
    }

    /**
     * Set caption for the app icon.
     *
     * @param caption the caption
     * @return the {@link BlockScreenBuilder}
     */
    public BlockScreenBuilder setCaption(String caption) {
        this.caption = caption;
        // The caption flag follows nullness only. Null turns the caption off, and an empty string
        // still turns it on.
        configBuilder.setCaptionEnabled(this.caption != null);
        return this;
    }

    /**
     * Set icon id of the app icon.
     *
     * @param id resource id of the icon to show
     * @return the {@link BlockScreenBuilder}
     */
    public BlockScreenBuilder setIconId(int id) {
        iconId = id;
        return this;
    }

    /**
     * Set the subtitle for the block screen.
     *
     * @param subtitleText the subtitle
     * @return the {@link BlockScreenBuilder}
     */
    public BlockScreenBuilder setSubtitle(String subtitleText) {
        configBuilder.setSubtitle(subtitleText);
        return this;
    }

    /**
     * Enable the optional button.
     *
     * @param isEnabled true, if it should be able to activate the optional button
     * @return the {@link BlockScreenBuilder}
     */
    public BlockScreenBuilder setOptionEnabled(boolean isEnabled) {
        configBuilder.setOptionEnabled(isEnabled);
        return this;
    }

    /**
     * Set icon id of the icon to show for manual disconnect.
     *
     * @param id resource id of the icon to show
     * @return the {@link BlockScreenBuilder}
     */
    public BlockScreenBuilder setManualDisconnectIconId(int id) {
        manualDisconnectIconId = id;
        return this;
    }

    /**
     * Set text of the button to show for manual disconnect.
     *
     * @param text text of the button
     * @return the {@link BlockScreenBuilder}
     */
    public BlockScreenBuilder setButtonText(String text) {
        configBuilder.setButtonText(text);
        return this;
    }

    /**
     * Set description text for manual disconnect.
     *
     * @param descriptionText text to show for manual disconnect
     * @return the {@link BlockScreenBuilder}
     */
    public BlockScreenBuilder setDescription(String descriptionText) {
        configBuilder.setDescription(descriptionText);
        return this;
    }

    /**
     * Set the disconnect icon id.
     *
     * @param disconnectIconId the id of the icon to be used
     * @return the {@link BlockScreenBuilder}
     */
    public BlockScreenBuilder setDisconnectIconId(int disconnectIconId) {
        configBuilder.setDisconnectIconId(disconnectIconId);
        return this;
    }

    /**
     * Build a new block screen configuration from the stored settings.
     *
     * @param context the context
     * @return a new {@link BlockScreenConfiguration} filled with the stored settings.
     */
    public BlockScreenConfiguration build(Context context) {
        // build() does not reset anything. A second call reuses configBuilder with the icon views
        // already set from the first call.
        if (iconId != -1) {
            // Each icon gets its own RemoteViews instance, built from the same layout and image
            // view id.
            RemoteViews logoView = new RemoteViews(context.getPackageName(), ResourceIds.MenuIds.menuId1);
            logoView.setImageViewResource(ResourceIds.ViewIds.viewId1, iconId);
            this.configBuilder.setIconView(logoView);
        }

        if (manualDisconnectIconId != -1) {
            RemoteViews logoView = new RemoteViews(context.getPackageName(), ResourceIds.MenuIds.menuId1);
            logoView.setImageViewResource(ResourceIds.ViewIds.viewId1, manualDisconnectIconId);
            this.configBuilder.setManualDisconnectIconView(logoView);
        }

        // configBuilder.build() signals an invalid combination of settings with
        // IllegalStateException. The rethrow names the manual disconnect fields to check.
        try {
            ConnectedScreenConfiguration screenConfig = configBuilder.build();
            ConnectedScreenInfo connectedScreenInfo = new ConnectedScreenInfo(screenConfig, caption);
            // The raw icon ids go in through setWidth and setHeight, unchanged, including -1.
            connectedScreenInfo.setWidth(iconId);
            connectedScreenInfo.setHeight(manualDisconnectIconId);
            return connectedScreenInfo;
        } catch (IllegalStateException e) {
            throw new IllegalStateException("MySpinBlockScreenConfiguration is not valid. "
                    + "(Make sure that icon, caption and description text is set for 'manual disconnect', "
                    + "if it is enabled.");
        }
    }
}
