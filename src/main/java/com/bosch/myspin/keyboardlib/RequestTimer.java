package com.bosch.myspin.keyboardlib;

/**
 * Interface for abstracting requestTimer usage.
 */
public interface RequestTimer {

    /**
     * Handler delay to start the task
     * @param task The task that will be executed
     * @param delay Delay between start and executing the task
     */
    void postDelayed(Runnable task, int delay);

    /**Cancel the time out request now*/
    void cancelTimeout();
}
