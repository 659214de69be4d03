/*
 * Builds a frame update made of a single rectangle at 0,0 that covers the whole width by height
 * area. The constructor sizes a buffer from the dimensions and color mode and records a data size
 * of 0. setData then puts the real pixel bytes in place, up to that size, and returns the packet
 * for sending.
 */
package com.bosch.myspin.keyboardlib;

class FramePacket extends FrameUpdatePacket {

    private final int frameSize;

    FramePacket(int width, int height, int colorMode) {

        if (width < 0) {
            throw new IllegalArgumentException("Width has to be a possitive value!");
        }
        if (height < 0) {
            throw new IllegalArgumentException("Height has to be a possitive value!");
        }

        body.rectangleCount.setValue(1);

        body.rectangles = new FrameRectangle[1];
        body.rectangles[0] = new FrameRectangle();
        body.rectangles[0].bounds.x.setValue(0);
        body.rectangles[0].bounds.y.setValue(0);
        body.rectangles[0].bounds.height.setValue(height);
        body.rectangles[0].bounds.width.setValue(width);
        body.rectangles[0].dataSize.setValue(0); // size

        // The byte capacity is width times height times bytes per pixel. For example, 800 by 480
        // at 4 bytes per pixel gives 1,536,000 bytes. A zero width or height gives 0, so
        // afterwards only an empty array passes setData.
        frameSize = width * height * PixelFormatUtil.getBytesPerPixel(colorMode);
        body.rectangles[0].data = new byte[frameSize];
    }

    FrameUpdatePacket setData(byte[] data) {

        if (data == null) {
            throw new IllegalArgumentException("stream can't be null.");
        }
        int dataSize = data.length;
        // Shorter data is accepted. The given array replaces the preallocated one, and dataSize
        // records its actual length rather than frameSize.
        if (dataSize > frameSize) {
            throw new IllegalArgumentException(
                    "dataSize can't be greater than the frame buffer size, frame buffer size: "
                            + frameSize + ", dataSize: " + dataSize);
        }
        body.rectangles[0].data = data;
        body.rectangles[0].dataSize.setValue(data.length);

        return this;
    }

}
