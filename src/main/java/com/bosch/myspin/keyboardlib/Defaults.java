/*
 * Holds a package-visible constant that uses null as the value meaning unset.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Class maintaining Default values.
 */
public class Defaults {
    static final String unsetValue = null;
}
