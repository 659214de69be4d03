/*
 * Immutable, parcelable settings of the phone-side connected screen, made through Builder and
 * rebuilt from a parcel by CREATOR. writeToParcel and CREATOR handle the same eleven values in the
 * same order: three booleans as ints, four strings, the icon id, then three optional RemoteViews,
 * each behind a 1/0 presence int. The screen code reads the logo, the label and the extra views
 * through the getters.
 */
package com.bosch.myspin.serversdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

/**
 * Configuration of the screen shown on the phone while it is connected to the head unit: title,
 * subtitle, app icon, optional button and the manual disconnect option. Sent to the MySpinService
 * and handed on to the client apps with the service data.
 */
public class ConnectedScreenConfiguration implements Parcelable {

    /**
     * The static field Parcelable needs to rebuild instances, e.g. when the configuration is read
     * back out of a bundle.
     */
    public static final Creator<ConnectedScreenConfiguration> CREATOR = new Creator<ConnectedScreenConfiguration>() {
        @Override
        public ConnectedScreenConfiguration createFromParcel(Parcel in) {
            // Values are read in exactly the order writeToParcel writes them; reordering either
            // side shifts every later field.
            Builder builder = new Builder()
                    .setManualDisconnectEnabled(in.readInt() != 0)
                    .setCaptionEnabled(in.readInt() != 0)
                    .setOptionEnabled(in.readInt() != 0)
                    .setTitle(in.readString())
                    .setSubtitle(in.readString())
                    .setButtonText(in.readString())
                    .setDescription(in.readString())
                    .setDisconnectIconId(in.readInt());
            // Set straight on the builder fields. The object is then made by the constructor
            // rather than build, so a parcel is never rejected by the manual-disconnect check.
            builder.iconView = readRemoteViews(in);
            builder.manualDisconnectIconView = readRemoteViews(in);
            builder.remoteViews = readRemoteViews(in);
            return new ConnectedScreenConfiguration(builder);
        }

        @Override
        public ConnectedScreenConfiguration[] newArray(int size) {
            return new ConnectedScreenConfiguration[size];
        }
    };

    private final boolean manualDisconnectEnabled;
    private final boolean captionEnabled;
    private final boolean optionEnabled;
    private final String title;
    private final String subtitle;
    private final String buttonText;
    private final String description;
    private final int disconnectIconId;
    private final RemoteViews iconView;
    private final RemoteViews manualDisconnectIconView;
    private final RemoteViews remoteViews;

    /**
     * Copied once from the builder, so later changes to the builder do not reach a built object.
     */
    private ConnectedScreenConfiguration(Builder builder) {
        manualDisconnectEnabled = builder.manualDisconnectEnabled;
        captionEnabled = builder.captionEnabled;
        optionEnabled = builder.optionEnabled;
        title = builder.title;
        subtitle = builder.subtitle;
        buttonText = builder.buttonText;
        description = builder.description;
        disconnectIconId = builder.disconnectIconId;
        iconView = builder.iconView;
        manualDisconnectIconView = builder.manualDisconnectIconView;
        remoteViews = builder.remoteViews;
    }

    /**
     * Returns true if an app icon (logo) is configured and its caption is enabled.
     */
    public boolean isLogoEnabled() {
        // Both must hold: an icon with the caption off, or the caption on without an icon, gives
        // false.
        return captionEnabled && iconView != null;
    }

    /**
     * Returns the factory that inflates the app icon, or null if none is configured.
     */
    public LogoFactory getLogoFactory() {
        // Unlike isLogoEnabled, this ignores captionEnabled; a factory exists whenever an icon is
        // set.
        if (iconView == null) {
            return null;
        }
        return new LogoFactory() {
            @Override
            public View apply(Context context, ViewGroup parent) {
                // Each call inflates a new view from the same RemoteViews for the given parent.
                return iconView.apply(context, parent);
            }
        };
    }

    /**
     * Returns the views shown on the screen, or null if none are configured.
     */
    public RemoteViews getRemoteViews() {
        // Returned as held, not copied; the caller applies it to get its views.
        return remoteViews;
    }

    /**
     * Returns the label shown next to the logo: the title.
     */
    public CharSequence getLabelText() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as 1 or 0, and the reader treats any non-zero int as true.
        dest.writeInt(manualDisconnectEnabled ? 1 : 0);
        dest.writeInt(captionEnabled ? 1 : 0);
        dest.writeInt(optionEnabled ? 1 : 0);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(buttonText);
        dest.writeString(description);
        // The icon id is a plain int, 0 when it was never set.
        dest.writeInt(disconnectIconId);
        writeRemoteViews(dest, iconView, flags);
        writeRemoteViews(dest, manualDisconnectIconView, flags);
        writeRemoteViews(dest, remoteViews, flags);
    }

    private static void writeRemoteViews(Parcel dest, RemoteViews views, int flags) {
        // The flag lets readRemoteViews tell a missing view from a present one: 0 means null, 1
        // means a RemoteViews follows.
        if (views == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            views.writeToParcel(dest, flags);
        }
    }

    private static RemoteViews readRemoteViews(Parcel in) {
        // Any non-zero flag counts as present.
        return in.readInt() != 0 ? RemoteViews.CREATOR.createFromParcel(in) : null;
    }

    /**
     * Creates the view of the app icon inside the given parent.
     */
    public interface LogoFactory {
        /**
         * Implemented by getLogoFactory on top of the icon's RemoteViews.
         */
        View apply(Context context, ViewGroup parent);
    }

    /**
     * Builder of {@link ConnectedScreenConfiguration}.
     */
    public static class Builder {
        /**
         * Unset values stay false, null or 0 and are built as such.
         */
        private boolean manualDisconnectEnabled;
        private boolean captionEnabled;
        private boolean optionEnabled;
        private String title;
        private String subtitle;
        private String buttonText;
        private String description;
        private int disconnectIconId;
        private RemoteViews iconView;
        private RemoteViews manualDisconnectIconView;
        private RemoteViews remoteViews;

        /**
         * Each setter returns the builder so that calls can be chained, as CREATOR does.
         */
        public Builder setManualDisconnectEnabled(boolean enabled) {
            manualDisconnectEnabled = enabled;
            return this;
        }

        public Builder setCaptionEnabled(boolean enabled) {
            captionEnabled = enabled;
            return this;
        }

        public Builder setOptionEnabled(boolean enabled) {
            optionEnabled = enabled;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setDisconnectIconId(int disconnectIconId) {
            this.disconnectIconId = disconnectIconId;
            return this;
        }

        public Builder setIconView(RemoteViews iconView) {
            this.iconView = iconView;
            return this;
        }

        public Builder setManualDisconnectIconView(RemoteViews manualDisconnectIconView) {
            this.manualDisconnectIconView = manualDisconnectIconView;
            return this;
        }

        public Builder setRemoteViews(RemoteViews remoteViews) {
            this.remoteViews = remoteViews;
            return this;
        }

        /**
         * Builds the configuration.
         *
         * @throws IllegalStateException if manual disconnect is enabled without its icon, button
         *                               text and description
         */
        public ConnectedScreenConfiguration build() {
            // Only manual disconnect has requirements. For example, enabling it with a null
            // description throws, while disconnectIconId is not checked at all.
            if (manualDisconnectEnabled
                    && (manualDisconnectIconView == null || buttonText == null || description == null)) {
                throw new IllegalStateException("Manual disconnect needs an icon, a button text and a description");
            }
            return new ConnectedScreenConfiguration(this);
        }
    }
}
