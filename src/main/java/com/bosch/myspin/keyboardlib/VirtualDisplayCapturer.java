/*
 * Creates a presentation virtual display whose surface belongs to an image reader. On each new
 * image it copies the latest one into a reused bitmap, draws that onto the sink's back canvas and
 * swaps buffers. requestDisplay builds the reader and display, start and stop attach and detach
 * the image listener, and release frees both. The started flag outlives a recreation, so a display
 * requested again while started is attached at once. All image work runs on the main looper
 * through the shared handler.
 */
package com.bosch.myspin.keyboardlib;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Captures a virtual display (presentation capture): the content drawn on the display is copied
 * to the back canvas of the sink, which is then swapped.
 */
class VirtualDisplayCapturer {
    private static final MySpinLogger.LogCategory FEATURE = MySpinLogger.LogCategory.VirtualDisplay;
    /**
     * Two images let acquireLatestImage skip a stale frame when a newer one is queued.
     */
    private static final int MAX_IMAGES = 2;

    private final FrameSink sink;
    private final ImageReaderFactory imageReaderFactory;
    private final VirtualDisplayFactory virtualDisplayFactory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private Bitmap imageBitmap;
    private boolean started;

    VirtualDisplayCapturer(FrameSink sink, ImageReaderFactory imageReaderFactory,
            VirtualDisplayFactory virtualDisplayFactory) {
        this.sink = sink;
        this.imageReaderFactory = imageReaderFactory;
        this.virtualDisplayFactory = virtualDisplayFactory;
    }

    /**
     * Creates (or recreates) the virtual display with the frame size. The density follows from
     * the physical width in millimetres; 160 dpi without one.
     */
    void requestDisplay(String name, int width, int height, int physicalWidth, int physicalHeight) {
        MySpinLogger.debug(FEATURE, "VirtualDisplayCapturer/requestDisplay " + name + " " + width + "x" + height);
        // The previous display and reader are released first, so a call with new sizes replaces
        // them.
        release();
        // For example, 800 px over 200 mm gives 800 * 25.4 / 200 = 101.6, rounded to 102 dpi.
        int dpi = physicalWidth > 0 ? Math.round(width * 25.4f / physicalWidth) : 160;
        imageReader = imageReaderFactory.create(width, height, PixelFormat.RGBA_8888, MAX_IMAGES);
        virtualDisplay = virtualDisplayFactory.create(name, width, height, dpi, imageReader.getSurface(),
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        if (started) {
            start();
        }
    }

    /**
     * Starts copying the images of the display to the sink.
     */
    void start() {
        started = true;
        // Without a reader only the flag is set; requestDisplay attaches the listener later.
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    copyLatestImage(reader);
                }
            }, handler);
        }
    }

    void stop() {
        started = false;
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
        }
    }

    /**
     * Releases the display and the image reader.
     */
    void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private void copyLatestImage(ImageReader reader) {
        // Older queued images are dropped, and null means nothing new arrived.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer pixels = plane.getBuffer();
            // A row may be padded, so the bitmap is as wide as the row stride allows.
            int bitmapWidth = plane.getRowStride() / plane.getPixelStride();
            // The bitmap is reused and recreated only when the padded width or the height changes.
            if (imageBitmap == null || imageBitmap.getWidth() != bitmapWidth
                    || imageBitmap.getHeight() != image.getHeight()) {
                imageBitmap = Bitmap.createBitmap(bitmapWidth, image.getHeight(), Bitmap.Config.ARGB_8888);
            }
            imageBitmap.copyPixelsFromBuffer(pixels);
            // With no back canvas the frame is dropped, though the image is still closed.
            if (sink.getBackCanvas() != null) {
                sink.getBackCanvas().drawBitmap(imageBitmap, 0, 0, null);
                sink.swapBuffers();
            }
        } finally {
            // Closing returns the image to the reader, which holds at most two.
            image.close();
        }
    }

    /**
     * Creates the image reader that receives the display content.
     */
    interface ImageReaderFactory {
        ImageReader create(int width, int height, int format, int maxImages);
    }

    /**
     * Creates the virtual display.
     */
    interface VirtualDisplayFactory {
        VirtualDisplay create(String name, int width, int height, int dpi, Surface surface, int flags);
    }
}
