/*
 * Outbound channel used to send OEM data start/stop requests and keyed payloads to the IVI.
 */
package com.bosch.myspin.keyboardlib;

public interface IviProxy {

    public void sendStartStopOemData(boolean startOemData);

    public void sendOemData(int key, byte[] data);
}
