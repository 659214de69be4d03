/*
 * Process-wide singleton that keeps the application context once init has run.
 */
package com.bosch.myspin.serverimpl.service;

import android.content.Context;

/**
 * Holds the application context of the service process.
 */
public final class ApplicationContextHolder {

    private static final ApplicationContextHolder INSTANCE = new ApplicationContextHolder();

    private volatile Context context;

    private ApplicationContextHolder() {
    }

    public static ApplicationContextHolder getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context of what is passed in, so an activity passed here is not
        // retained.
        this.context = context.getApplicationContext();
    }
}
