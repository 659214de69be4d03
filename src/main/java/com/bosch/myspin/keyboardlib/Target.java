/*
 * Exposes a single int identifier for each receiver through getId.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Receiver of data dispatched by a state machine.
 */
public interface Target {

    int getId();
}
