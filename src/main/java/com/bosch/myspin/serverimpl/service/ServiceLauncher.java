package com.bosch.myspin.serverimpl.service;

import android.content.Intent;

/**
 * Starts activities on behalf of the service.
 */
public interface ServiceLauncher {

    /**
     * Starts the activity of the given intent.
     */
    void onOpenAppRequest(Intent intent);
}
