package com.bosch.myspin.keyboardlib;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;

/**
 * Provides frames to be sent to the IVI module.
 * Limits the frame rate and can skip duplicate frames.
 */
public class FrameProvider {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.ScreenCapturing;
    
    private final Handler handler;
    private int maxFps;
    private long lastFrameTime;

    private byte[] frameBuffer = new byte[0];
    private boolean hasNewFrame;
    private int frameFlags;
    private int lastFrameHash;
    /**
     * This is set when an incremental request arrives with no new frame. The next frame stored by
     * addFrame is then sent at once.
     */
    private boolean incrementalRequestPending;
    private FrameProviderInterface frameProvider;
    private long fpsLocalTimeStartValue;
    private long iviFpsLocalTimeStartValue;
    private int fps;
    private int iviFps;
    private FrameRateProviderInterface frameRateProvider;


    /**
     * @param existingFrameProvider     providing frames for this class
     * @param existingHandler           handler used to schedule frame requests
     * @param calculatedFrameRateProvider provides the maximal frame rate
     */
    public FrameProvider(FrameProviderInterface existingFrameProvider, Handler existingHandler, FrameRateProviderInterface calculatedFrameRateProvider) {
        if (existingFrameProvider == null) {
            throw new IllegalArgumentException("FrameProviderInterface must not be null.");
        }

        if (existingHandler == null) {
            throw new IllegalArgumentException("Handler must not be null.");
        }

        if (calculatedFrameRateProvider == null) {
            throw new IllegalArgumentException("FrameRateProviderInterface must not be null.");
        }

        frameProvider = existingFrameProvider;
        handler = existingHandler;
        frameRateProvider = calculatedFrameRateProvider;
    }

    /**
     * Adds a new frame to this class.
     *
     * @param encodedFrameLength input stream length
     * @param inputStream    input stream with the encoded image
     * @param flags          Flags provided for the frame
     * @param skipDuplicate  set this to true if duplicate frames should be skipped
     */
    public void addFrame(int encodedFrameLength, FrameSource inputStream, int flags, boolean skipDuplicate) {
        if ((inputStream == null) || (encodedFrameLength <= 0) || flags < 0) {
            throw new IllegalArgumentException("addFrame: invalid input.");
        }

        // The next frame is scheduled before reading, so frame requests continue even when this
        // frame fails to read or is skipped as a duplicate.
        scheduleNextFrame();
        logAppFps();
        byte[] temporaryBuffer = new byte[encodedFrameLength];
        try {
            final int bytesRead = inputStream.read(temporaryBuffer, 0, encodedFrameLength);
            if (bytesRead > 0) {
                if (skipDuplicate) {
                    // Duplicates are detected only by Arrays.hashCode of the whole buffer, so two
                    // different frames with equal hashes count as identical.
                    final int frameHash = Arrays.hashCode(temporaryBuffer);
                    if (frameHash == lastFrameHash) {
                        // skip identical frames
                        return;
                    }
                    lastFrameHash = frameHash;
                } else {
                    // reset hash
                    lastFrameHash = -1;
                }
                frameBuffer = temporaryBuffer;
                frameFlags = flags;
                hasNewFrame = true;
            } else {
                MySpinLogger.warn(logCategory, "FrameProvider/addFrame, cannot read from input stream");
            }
        } catch (IOException e) {
            MySpinLogger.warn(logCategory, "FrameProvider/addFrame failed: ", e);
        }

        // if a frame update has been requested but we didn't have a frame yet, send it now.
        if (incrementalRequestPending) {
            // A skipped duplicate returns before this point, so the pending request stays open for
            // the next new frame. After a failed read the request is cleared, and sendFrame
            // delivers nothing unless an earlier frame is still unsent.
            incrementalRequestPending = false;
            sendFrame(true);
        }
    }

    /**
     * Sends the frame.
     *
     * @param requestIncremental set false to send the last frame regardless of whether it has already been sent
     */
    public void requestFrame(boolean requestIncremental) {
        // A non-incremental request with no frame stored yet is handled as incremental, so an
        // empty buffer is never delivered.
        if (requestIncremental || frameBuffer.length <= 0) {
            if (hasNewFrame) {
                sendFrame(true);
            } else {
                // remember the request until we have a new frame
                incrementalRequestPending = true;
            }
        } else {
            // This resends the current buffer even if it was already delivered.
            sendFrame(false);
        }
    }

    /**
     * This requires onRuntimeBegins to have set maxFps to 1..60; with maxFps 0 the division throws
     * ArithmeticException. Example: maxFps 20 gives 50 ms per frame, so 30 ms after the last
     * request the delay is 20 ms, and after 60 ms it is 0.
     */
    public void scheduleNextFrame() {
        final long timeSinceLastFrame = SystemClock.uptimeMillis() - lastFrameTime;

        final long targetFrameTime = (timeSinceLastFrame > 1000/maxFps)
                ? 0
                : 1000/maxFps - timeSinceLastFrame;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                frameProvider.requestNextFrame();
                // The time is recorded when the request is actually made, not when it was
                // scheduled.
                lastFrameTime = SystemClock.uptimeMillis();
            }
        }, targetFrameTime);
    }

    /**
     * Called when the runtime of this class begins. Resets a pending frame request
     * and calculates the maximal frame rate.
     */
    public void onRuntimeBegins() {
        MySpinLogger.info(logCategory, "FrameProvider/onRuntimeBegins");
        resetPendingFramebufferUpdateRequest();
        calculateMaxFps();
    }

    public void resetState() {
        MySpinLogger.info(logCategory, "FrameProvider/resetState, will reset current frame buffer and internal state");
        // maxFps is kept. lastFrameHash returns to 0, so the next skip-duplicate frame is compared
        // against 0.
        incrementalRequestPending = false;
        frameBuffer = new byte[0];
        lastFrameTime = 0;
        iviFps = 0;
        iviFpsLocalTimeStartValue = 0;
        hasNewFrame = false;
        fps = 0;
        fpsLocalTimeStartValue = 0;
        frameFlags = 0;
        lastFrameHash = 0;
    }

    private void sendFrame(boolean isFrameUpdate) {
        // An update request with nothing new delivers nothing and leaves the IVI counter
        // unchanged.
        if (!hasNewFrame && isFrameUpdate) {
            // skip duplicate frames
            return;
        }
        frameProvider.deliverFrame(frameBuffer, frameFlags);
        hasNewFrame = false;
        logIviFps();
    }

    private void logIviFps() {
        iviFps++;
        final long currentLocalTime = SystemClock.uptimeMillis();
        // Deliveries are counted over windows of at least 1000 ms of uptime, and the count is
        // logged when each window ends.
        if (currentLocalTime >= iviFpsLocalTimeStartValue + 1000) {
            MySpinLogger.info(logCategory, "FrameProvider/FPS-IVI: " + iviFps);
            iviFps = 0;
            iviFpsLocalTimeStartValue = currentLocalTime;
        }
    }

    private void logAppFps() {
        fps++;
        long currentLocalTime = SystemClock.uptimeMillis();
        if (currentLocalTime >= fpsLocalTimeStartValue + 1000) {
            MySpinLogger.info(logCategory, "FrameProvider/FPS-APP: " + fps);
            fps = 0;
            fpsLocalTimeStartValue = currentLocalTime;
        }
    }

    private void resetPendingFramebufferUpdateRequest() {
        if (!incrementalRequestPending) {
            MySpinLogger.info(logCategory, "FrameProvider/resetPendingFramebufferUpdateRequest: Not resetting pending incremental reset, because there is none.");
        } else {
            MySpinLogger.info(logCategory, "FrameProvider/resetPendingFramebufferUpdateRequest: Resetting pending incremental request!");
            incrementalRequestPending = false;
        }
    }

    private void calculateMaxFps() {
        // The value is assigned before validation and must be 1..60. An invalid value stays in
        // maxFps after the exception.
        maxFps = frameRateProvider.getFrameRate();
        MySpinLogger.info(logCategory, "FrameProvider/calculateMaxFPS: Will render with maximal frame rate = " + maxFps);
        if ((maxFps <= 0) || (maxFps > 60)) {
            throw new IllegalStateException("Calculated max FPS value is invalid, cannot proceed");
        }
    }

}
