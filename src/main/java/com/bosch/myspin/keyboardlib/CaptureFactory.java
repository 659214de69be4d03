/*
 * Supplies ScreenCaptureManager with its two capturers, each bound to the FrameSink it draws into.
 * View capturers share the registry and handler passed to the constructor. Virtual display
 * capturers receive factories that create ImageReader and VirtualDisplay objects only when asked,
 * through the platform and the stored DisplayManager.
 */
package com.bosch.myspin.keyboardlib;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

public class CaptureFactory implements ScreenCaptureManager.ViewCaptureFactory {
    private final Handler handler;
    private final DisplayManager displayManager;
    private final ViewRegistry viewRegistry;

    public CaptureFactory(DisplayManager displayManager, ViewRegistry viewRegistry, Handler handler) {
        // Only the display manager is checked, since the anonymous VirtualDisplayFactory below
        // calls it; a null registry or handler is stored as given.
        if (displayManager == null) {
            throw new IllegalStateException("Dispaly manager shouldn't be null");
        }
        this.viewRegistry = viewRegistry;
        this.handler = handler;
        this.displayManager = displayManager;
    }

    @Override
    public ViewCapturer createViewCapturer(FrameSink sink) {
        return new ViewCapturer(sink, viewRegistry, handler);
    }

    @Override
    public VirtualDisplayCapturer createVirtualDisplayCapturer(FrameSink sink) {
        return new VirtualDisplayCapturer(sink,
                new VirtualDisplayCapturer.ImageReaderFactory() {
                    @Override
                    public ImageReader create(int width, int height, int format, int maxImages) {
                        return ImageReader.newInstance(width, height, format, maxImages);
                    }
                }, new VirtualDisplayCapturer.VirtualDisplayFactory() {
            @Override
            public VirtualDisplay create(String name, int width, int height, int dpi, Surface surface, int flags) {
                return displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags);
            }
        });
    }
}
