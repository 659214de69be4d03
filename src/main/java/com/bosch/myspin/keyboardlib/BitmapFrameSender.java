package com.bosch.myspin.keyboardlib;

/**
 * {@link FrameSenderBase} implementation for bitmap data sending
 */
/*package local*/class BitmapFrameSender extends FrameSenderBase {

    private final int frameSize;

    private int compressionType;

    /**
     * Prepares a single frame matching the screen of the client
     * @param currentClientData the client data, must not be null
     */
    BitmapFrameSender(final ClientDataV11x currentClientData) {
        super();
        if (null == currentClientData) {
            throw new IllegalArgumentException("clientData must be not null.");
        }

        // One frame covering the whole client screen, starting at the origin.
        body.count.setValue(1);
        body.frames = new FrameData[1];
        body.frames[0] = new FrameData();

        body.frames[0].area.x.setValue(0);
        body.frames[0].area.y.setValue(0);
        body.frames[0].area.height.setValue(currentClientData.getScreenHeight());
        body.frames[0].area.width.setValue(currentClientData.getScreenWidth());

        body.frames[0].dataSize.setValue(0);

        body.frames[0].scaleX.setValue(100);
        body.frames[0].scaleY.setValue(100);

        body.frames[0].format.endianess = currentClientData.getPixelEndianness();
        body.frames[0].format.pixelFormat = currentClientData.getPixelFormat();
        body.frames[0].format.formatFlags.setValue(currentClientData.getFormatFlags());

        // Buffer size in bytes. For example, 800 x 480 pixels at 2 bytes per pixel gives 768000.
        frameSize = currentClientData.getScreenHeight()
                       * currentClientData.getScreenWidth()
                       * PixelFormatUtil.getBytesPerPixel(currentClientData.getPixelFormat());

        body.frames[0].data = new byte[frameSize];

        compressionType = currentClientData.getFrameCompression();

    }

    /*package local*/FrameSenderBase encodeFrame(final byte[] data, final int compressionType) {
        if (null == data) {
            throw new IllegalArgumentException("stream can't be null.");
        }

        // no compression type given by the caller
        if (0 == compressionType) {
            if (0 == this.compressionType) {
                // Default compression type.
                body.frames[0].format.compressionType = 4;
            } else {
                // Take the value stored in client.
                body.frames[0].format.compressionType = this.compressionType;
            }
        } else {
            // For the case server has compression type
            body.frames[0].format.compressionType = compressionType;
        }

        final int dataSize = data.length;
        // Data may be shorter than the frame but never longer. The check runs after the
        // compression type is set, so a rejected frame still changes that type.
        if (dataSize > frameSize) {
             throw new IllegalArgumentException("dataSize can't be greater than the frame buffer size, frame buffer size: "
                    + frameSize + ", dataSize: " + dataSize);
        }

        // The caller's array is stored, not copied, so later changes to it show in this frame. The
        // buffer allocated in the constructor is replaced.
        body.frames[0].data = data;
        body.frames[0].dataSize.setValue(data.length);
        return this;
    }
}
