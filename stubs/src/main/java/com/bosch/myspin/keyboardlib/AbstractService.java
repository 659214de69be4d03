// Stands in for the cloud client library's service base class (cloud client core).
package com.bosch.myspin.keyboardlib;

import com.bosch.softtec.cloud.client.sdk.myspin.common.Language;

import java.util.Locale;

/**
 * Base of the cloud services: while active, a service reaches the cloud through client and
 * sends requests as customer (the configured client id).
 */
public abstract class AbstractService implements LiveService {

    protected CloudClient client;
    protected ClientInfo clientInfo;
    protected String customer;
    private volatile boolean active;

    /** Connects the service to the client of the given core. */
    public void activate(ServiceConfig serviceConfig) {
        client = serviceConfig.getClient();
        customer = client.getConfig().getClientId();
        if (clientInfo == null) {
            clientInfo = new ClientInfo();
        }
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    /**
     * @throws IllegalStateException if the service is not active
     */
    protected void checkActive() {
        if (!active) {
            throw new IllegalStateException(getClass().getSimpleName() + " is not active.");
        }
    }

    /** @return the language of the device's default locale */
    protected Language getLanguage() {
        return new Language(Locale.getDefault().getLanguage());
    }
}
