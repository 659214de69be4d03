/*
 * Single-method interface through which actions of type T are handed over.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Takes actions to be handled.
 *
 * @param <T> type of the actions
 */
public interface AudioActionQueue<T> {

    void add(T action);
}
