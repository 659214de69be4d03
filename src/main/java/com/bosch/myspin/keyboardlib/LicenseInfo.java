/*
 * An immutable value holder for a web app's licence: its id, its url and optional credentials. The
 * getters return the stored values unchanged, so a user name or password may be null.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Licence data of a web app from the whitelist: its url and the credentials the web app logs in with.
 */
public class LicenseInfo {

    private final String id;
    private final String userName;
    private final String password;
    private final String url;

    /**
     * @param id the licence id
     * @param userName the user name for the web app, may be null
     * @param password the password for the web app, may be null
     * @param url the url of the web app
     */
    public LicenseInfo(String id, String userName, String password, String url) {
        // Nothing is checked here, so null can reach any of the getters.
        this.id = id;
        this.userName = userName;
        this.password = password;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return the url of the web app
     */
    public String getUrl() {
        return url;
    }
}
