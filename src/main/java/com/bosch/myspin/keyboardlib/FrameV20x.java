package com.bosch.myspin.keyboardlib;

/**
 * One frame of a 2.0.x frame stream, laid out as in 1.2.x.
 */
public class FrameV20x extends FrameV12x {
}
