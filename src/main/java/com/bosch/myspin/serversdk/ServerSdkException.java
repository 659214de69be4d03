/*
 * Exception for missing head-unit data that only passes its message on to SdkException.
 */
package com.bosch.myspin.serversdk;

/**
 * Thrown by {@link SdkInfo} when the data of the connected head unit is not available.
 */
public class ServerSdkException extends SdkException {

    public ServerSdkException(String message) {
        super(message);
    }
}
