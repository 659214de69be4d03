package com.bosch.myspin.serverimpl.connection.detector;

/**
 * Interface for the connection detector.
 */
interface Detector {

    /**
     * Starts the Detector.
     */
    void start();

    /**
     * Stops the Detector.
     */
    void stop();

    /**
     * @return The current state of this detector. 
     */
    boolean isRunning();
}
