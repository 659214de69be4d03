package com.bosch.myspin.keyboardlib;

/**
 * Frame stream packet with a single frame which is set up from the client data.
 */
class FrameStreamWriterV20x extends FrameStreamPacketV20x {
    /** The specified frame buffer size in the FrameStreamV20x packet. */
    private final int frameBufferSize;
    /** The specified compression type in the FrameStreamV20x packet. */
    private int compressionType;

    /**
     * Constructor of the {@link FrameStreamWriterV20x}.
     */
    /* package */ FrameStreamWriterV20x(ClientDataV20x clientData) {
        if (clientData == null) {
            throw new IllegalArgumentException("clientData must be not null.");
        }

        // Set fields of the frame stream which should not be changed. The frame data is set
        // in setFrame(byte[] stream, int dataSize).
        frameHeaderType.set(0);
        frameStream.frameCount.set(1);
        // Each packet carries exactly one frame; setFrame only ever fills frames[0].
        frameStream.frames = new FrameV20x[1];
        frameStream.frames[0] = new FrameV20x();
        // packet X, Y are always 0 at the moment and framerate and quality are always 100 - but they still have to be set
        frameStream.frames[0].area.x.set(0);
        frameStream.frames[0].area.y.set(0);
        frameStream.frames[0].area.height.set(clientData.getScreenHeight());
        frameStream.frames[0].area.width.set(clientData.getScreenWidth());

        frameStream.frames[0].dataLength.set(0); // this will be set in setFrame.
        frameStream.frames[0].frameRate.set(100);
        frameStream.frames[0].quality.set(100);

        frameStream.frames[0].format.pixelEndianness = clientData.getPixelEndianness();
        frameStream.frames[0].format.pixelFormat = clientData.getPixelFormat();
        // The format's colorDepth field is filled from the client's color space value.
        frameStream.frames[0].format.colorDepth.set(clientData.getColorSpace());

        // The product is computed in long, so height times width times bytes per pixel cannot wrap
        // before the check. For example, 800 x 480 at 4 bytes per pixel gives 1536000.
        long bufferSize = (long) clientData.getScreenHeight() * (long) clientData.getScreenWidth()
                * (long) PixelFormatUtil.getBytesPerPixel(clientData.getPixelFormat());
        // Negative dimensions and sizes above Integer.MAX_VALUE are rejected, because the buffer
        // is an int-indexed byte array.
        if (clientData.getScreenHeight() < 0 || clientData.getScreenWidth() < 0
                || bufferSize < 0 || bufferSize > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid frame buffer size: " + bufferSize);
        }
        frameBufferSize = (int) bufferSize;
        frameStream.frames[0].data = new byte[frameBufferSize];

        compressionType = clientData.getFrameCompression();
    }

    /* package */ FrameStreamPacketV20x setFrame(byte[] stream, final int dataSize) {
        if (stream == null) {
            throw new IllegalArgumentException("stream can't be null.");
        }
        // The compression is chosen per frame from the client's frame compression and dataSize. It
        // is set before the size check below.
        frameStream.frames[0].format.compression = PixelFormatUtil.frameCompression(compressionType, dataSize);

        // The bound is checked against stream.length; dataSize only feeds the compression choice.
        if (frameBufferSize < stream.length) {
            String exceptionText = "dataSize can't be greater than the frame buffer size"
                    + ", frame buffer size: " + frameBufferSize
                    + ", dataSize: " + stream.length;
            throw new IllegalArgumentException(exceptionText);
        }

        // The caller's array is stored, not copied, so its contents must stay unchanged until the
        // packet has been written.
        frameStream.frames[0].data = stream;
        frameStream.frames[0].dataLength.set(stream.length);
        return this;
    }
}
