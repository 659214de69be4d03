/*
 * Callback receiving voice control request and resign events as integers.
 */
package com.bosch.myspin.keyboardlib;

public interface VoiceControlListener {

    void onVoiceControlRequest(int eventType);
    void onVoiceControlResign(int vehicleDataEvent);
}
