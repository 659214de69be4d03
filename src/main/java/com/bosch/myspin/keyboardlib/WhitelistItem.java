/*
 * Immutable view of one whitelisted app that keeps only its identifier, name, description,
 * category, state and priority, and exposes them through the getters a client list entry needs.
 * Values it does not keep come back as fixed defaults: empty version, vendor and icon data, while
 * both index and priority return the priority.
 */
package com.bosch.myspin.keyboardlib;

import java.util.List;

/**
 * One whitelisted app as sent to the client. Display mode, icon path, allowed ids and language are
 * not part of the list entry. The icon is not either: the client asks for it separately, so the
 * icon data is empty.
 */
public class WhitelistItem {
    private final String identifier;
    private final String displayName;
    private final String description;
    private final int category;
    private final int state;
    private final int priority;

    /**
     * @param identifier  the app's id
     * @param displayName the app name, translated
     * @param displayMode the app's display mode
     * @param iconPath    where the app's icon is found
     * @param description the app description, translated
     * @param allowedIds  the ids the app is allowed for
     * @param category    the app type: 1 checked app, 3 app without check
     * @param state       the app state, 1 available
     * @param language    the language of name and description
     * @param priority    the order in the list, lowest first
     */
    public WhitelistItem(String identifier, String displayName, int displayMode, String iconPath, String description,
                         List<Integer> allowedIds, int category, int state, String language, int priority) {
        // displayMode, iconPath, allowedIds and language are accepted but not stored, so no getter
        // can return them.
        this.identifier = identifier;
        this.displayName = displayName;
        this.description = description;
        this.category = category;
        this.state = state;
        this.priority = priority;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The whitelist holds no app version; the text is empty.
     */
    public String getVersionName() {
        return "";
    }

    /**
     * The whitelist holds no vendor; the text is empty.
     */
    public String getVendor() {
        return "";
    }

    /**
     * The list index is the priority, so an item with priority 2 is sent with index 2.
     */
    public int getIndex() {
        return priority;
    }

    public int getCategory() {
        return category;
    }

    public int getState() {
        return state;
    }

    /**
     * @return the app description, translated
     */
    public String getExtraData() {
        // A null description becomes an empty string, so callers never receive null here.
        return description == null ? "" : description;
    }

    public byte[] getIconData() {
        // A new empty array is returned on every call, so one caller changing it cannot affect
        // another.
        return new byte[0];
    }

    public int getPriority() {
        return priority;
    }
}
