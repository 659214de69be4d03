/*
 * Lazily creates one DefaultServiceRegistry on the first getInstance call and returns that same
 * object to every later caller.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Holds the shared {@link ServiceRegistry} instance.
 */
public class ServiceLocator {
    private static ServiceRegistry instance;

    /**
     * @return The first call returns a new instance of {@link ServiceRegistry};
     * all following calls return the same instance.
     */
    public static ServiceRegistry getInstance() {
        if (ServiceLocator.instance == null) {
            ServiceLocator.instance = new DefaultServiceRegistry();
        }
        return ServiceLocator.instance;
    }
}
