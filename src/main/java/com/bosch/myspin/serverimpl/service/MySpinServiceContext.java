/*
 * Service view for features: the provider view plus activity starting.
 */
package com.bosch.myspin.serverimpl.service;

import android.content.Intent;

/**
 * The service as its features see it.
 */
public interface MySpinServiceContext extends AidlServiceProvider, ServiceLauncher {

    void startActivity(Intent intent);
}
