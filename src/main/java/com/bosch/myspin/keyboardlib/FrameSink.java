/*
 * Capturers draw on the back canvas, then swapBuffers publishes the finished frame.
 */
package com.bosch.myspin.keyboardlib;

import android.graphics.Canvas;

interface FrameSink {
    Canvas getBackCanvas();

    void swapBuffers();
}
