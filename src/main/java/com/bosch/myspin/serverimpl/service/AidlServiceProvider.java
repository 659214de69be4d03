/*
 * Narrow view of the service for its binder interfaces: the whitelisted apps, the context, the
 * connection state, and access to intents, the active connection and the head-unit link.
 */
package com.bosch.myspin.serverimpl.service;

import android.content.Context;

import com.bosch.myspin.keyboardlib.ActiveConnection;
import com.bosch.myspin.keyboardlib.IviConnection;
import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serverimpl.whitelist.PackageManagerExtension;

import java.util.List;

/**
 * The parts of the service that its binder interfaces (such as navigation) use.
 */
public interface AidlServiceProvider {

    /**
     * Whitelist records of the kind AppInfoImpl.getPackageInfo builds.
     */
    List<PackageInfo> getWhitelistedApps();

    Context getContext();

    boolean isConnected();

    /** Lookups of the launch intents of the apps. */
    PackageManagerExtension getPackageManagerExtension();

    /** The current connection with its launcher settings, or null. */
    ActiveConnection getActiveConnection();

    /** The link to the head unit. */
    IviConnection getIviConnection();
}
