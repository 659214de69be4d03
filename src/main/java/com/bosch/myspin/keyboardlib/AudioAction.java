/*
 * Generic pairing of an action type and its payload, which handlers read through the two getters.
 */
package com.bosch.myspin.keyboardlib;

/**
 * An action handled by an audio focus state: its type and its payload.
 *
 * @param <T> type of the action
 * @param <P> type of the payload
 */
public interface AudioAction<T, P> {

    T getType();

    P getPayload();
}
