/*
 * Holds the row value types of the settings lists: TextItem carries a title and a description, and
 * IconItem extends it with a helper text and a drawable for rows that show an icon.
 */
package com.bosch.myspin.disconnected.launcher.settings;

import android.graphics.drawable.Drawable;

/**
 * Rows of the settings lists.
 */
public final class SettingsItem {

    /**
     * Only a namespace for the nested row types; it is never instantiated.
     */
    private SettingsItem() {
    }

    /**
     * Row with a title and a description.
     */
    public static class TextItem {

        private final String title;
        private final String description;

        public TextItem(final String title, final String description) {
            this.title = title;
            this.description = description;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Row with a title, a description, a helper text and an icon.
     */
    public static class IconItem extends TextItem {

        private final String helper;
        private final Drawable icon;

        /**
         * Title and description are passed on to TextItem, so an IconItem can be used wherever a
         * TextItem is expected.
         */
        public IconItem(final String title, final String description, final String helper, final Drawable icon) {
            super(title, description);
            this.helper = helper;
            this.icon = icon;
        }

        public String getHelper() {
            return helper;
        }

        public Drawable getIcon() {
            return icon;
        }
    }
}
