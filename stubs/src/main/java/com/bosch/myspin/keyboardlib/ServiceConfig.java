// Stands in for the cloud client library's core (cloud client core singleton).
package com.bosch.myspin.keyboardlib;

import com.bosch.softtec.cloud.client.sdk.myspin.analytics.AnalyticsService;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.AnalyticsServiceConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Core of the cloud client: holds the client configuration, creates the cloud services from
 * their configurations and activates them while started. Services are handed out by the class
 * they are registered under (WhitelistProvider, AnalyticsService, NewsService).
 */
public final class ServiceConfig {

    private static final String VERSION = "1.0.0";
    private static ServiceConfig instance;

    private final Map<Class<? extends LiveService>, AbstractService> services = new LinkedHashMap<>();
    private CloudClient client;
    private boolean started;

    private ServiceConfig() {
    }

    public static synchronized ServiceConfig getInstance() {
        if (instance == null) {
            instance = new ServiceConfig();
        }
        return instance;
    }

    /** @return the version of the cloud client */
    public String getVersion() {
        return VERSION;
    }

    /**
     * Applies the client configuration.
     *
     * @throws ConfigurationException if no region URL is given
     * @throws IllegalStateException while started
     */
    public synchronized void configure(LiveServiceConfig config) throws ConfigurationException {
        if (started) {
            throw new IllegalStateException("The cloud client is started; stop it before configuring.");
        }
        if (config.getRegionUrls() == null || config.getRegionUrls().length == 0) {
            throw new ConfigurationException("No region URL configured.");
        }
        client = new CloudClient(config);
    }

    /** Starts the client and activates the registered services. */
    public synchronized void start() {
        if (client == null) {
            throw new IllegalStateException("The cloud client is not configured.");
        }
        started = true;
        for (AbstractService service : services.values()) {
            service.activate(this);
        }
    }

    /** Deactivates the services and stops the client. */
    public synchronized void stop() {
        if (started) {
            for (AbstractService service : services.values()) {
                service.deactivate();
            }
            started = false;
        }
    }

    /** Stops the client and drops its configuration and services. */
    public synchronized void release() {
        stop();
        services.clear();
        client = null;
    }

    /** Allows the services to go online. */
    public synchronized void enableServices() {
        if (client != null) {
            client.setEnabled(true);
        }
    }

    /** Keeps the services offline. */
    public synchronized void disableServices() {
        if (client != null) {
            client.setEnabled(false);
        }
    }

    /**
     * Creates the service for the given configuration, replacing one registered before, and
     * activates it when the client is started.
     *
     * @throws ConfigurationException if the configuration is invalid or the service can't start
     */
    public synchronized void register(ConfigSource source) throws ConfigurationException {
        Class<? extends LiveService> key;
        AbstractService service;
        if (source instanceof WhitelistConfig) {
            key = WhitelistProvider.class;
            service = new WhitelistService((WhitelistConfig) source);
        } else if (source instanceof AnalyticsServiceConfig) {
            key = AnalyticsService.class;
            service = new AnalyticsService((AnalyticsServiceConfig) source);
        } else if (source instanceof NewsServiceConfig) {
            key = NewsService.class;
            service = new NewsService((NewsServiceConfig) source);
        } else {
            throw new ConfigurationException("Unknown service configuration " + source);
        }
        unregister(key);
        if (started) {
            try {
                service.activate(this);
            } catch (IllegalStateException e) {
                throw new ConfigurationException("Service " + key.getSimpleName() + " can't start.", e);
            }
        }
        services.put(key, service);
    }

    /** Deactivates and removes the service registered under the given class. */
    public synchronized void unregister(Class<? extends LiveService> key) {
        AbstractService service = services.remove(key);
        if (service != null && started) {
            service.deactivate();
        }
    }

    /** @return the service registered under the given class, or null */
    public synchronized <T> T getService(Class<T> clazz) {
        return clazz.cast(services.get(clazz));
    }

    CloudClient getClient() {
        return client;
    }
}
