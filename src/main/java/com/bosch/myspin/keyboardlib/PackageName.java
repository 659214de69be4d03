package com.bosch.myspin.keyboardlib;

/**
 * A package name or, in case of "virtual"/"HTML container" apps, an internal name that uniquely identifies an
 * application.
 */
public class PackageName {
    private final String packageName;
    private String displayName;
    private String virtualAppClassName;
    private String htmlContainerAppClassName;

    public PackageName(String packageName) {
        // A null name throws NullPointerException here.
        if (packageName.isEmpty()) {
            throw new IllegalArgumentException("package name must not be empty");
        }
        // ':' is rejected because ClientId builds its id as package name + ":" + pid, and this
        // keeps the separator unambiguous.
        if (packageName.contains(":")) {
            throw new IllegalArgumentException("package name must not contain ':'");
        }

        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Identity uses the package name only. Display name and class names do not affect equals or
     * hashCode.
     */
    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object != null && object instanceof PackageName
                && packageName.equals(((PackageName) object).getPackageName());
    }

    /**
     * Returns the display name, which may differ from the package name.
     */
    @Override
    public String toString() {
        return getDisplayName();
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setVirtualAppClassName(String name) {
        // The field is assigned before the check, so both class names stay set after the
        // exception. Passing null always succeeds, which lets callers clear one name before
        // setting the other.
        virtualAppClassName = name;
        if (name != null && htmlContainerAppClassName != null) {
            throw new IllegalStateException(packageName+" cant be a virtual and html container app at the same time");
        }
    }

    void setHtmlContainerAppClassName(String name) {
        htmlContainerAppClassName = name;
        if (name != null && virtualAppClassName != null) {
            throw new IllegalStateException(packageName+" cant be a virtual and html container app at the same time");
        }
    }

    /**
     * @return the user-friendly application name that was transmitted by the app, or the package name if it has not
     *         been transmitted (yet)
     */
    public String getDisplayName() {
        return displayName == null ? packageName : displayName;
    }

    /**
     * @return the class qualified name of the virtual app or null if this app is not a virtual app
     */
    public String getVirtualAppClassName() {
        return virtualAppClassName;
    }

    /**
     * @return the class qualified name of the html container app or null if this app is not a html container app.
     */
    public String getHtmlContainerAppClassName() {
        return htmlContainerAppClassName;
    }

    /**
     * @return true if this app is a virtual app
     */
    public boolean isVirtualApp() {
        return virtualAppClassName != null;
    }

    /**
     * @return true if the app is a html container app.
     */
    public boolean isHtmlContainerApp() {
        return htmlContainerAppClassName != null;
    }
}
