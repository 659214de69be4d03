package com.bosch.myspin.keyboardlib;

/**
 * deliverFrame receives FrameProvider's own buffer, possibly again on a later non-incremental
 * request.
 */
public interface FrameProviderInterface {
    /**
     * Delivers a new frame.
     * @param frameBuffer  the frame
     * @param frameFlags the frame flags
     */
    void deliverFrame(byte[] frameBuffer, int frameFlags);

    /**
     * Requests a new frame to be delivered.
     */
    void requestNextFrame();
}
