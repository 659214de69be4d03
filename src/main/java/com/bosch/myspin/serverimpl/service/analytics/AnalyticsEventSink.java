/*
 * One-method target for finished analytics events; a send may fail with RemoteException.
 */
package com.bosch.myspin.serverimpl.service.analytics;

import android.os.RemoteException;

/**
 * Where the analytics events go.
 */
public interface AnalyticsEventSink {

    void send(AnalyticsEvent event) throws RemoteException;
}
