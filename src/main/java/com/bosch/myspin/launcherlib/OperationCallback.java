package com.bosch.myspin.launcherlib;

/**
 * Callback for operations concerning {@link AuthSession}
 *
 */
public interface OperationCallback {
    /**
     * @param operation       an operation name
     * @param status          the status of the operation
     * @param timeTakenMillis time spent in milliseconds
     * @param error           the error of the operation
     * @see AuthSession
     */
    void onOperationComplete(String operation,
                             String status,
                             long timeTakenMillis,
                             AuthException error);
}
