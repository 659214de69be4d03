package com.bosch.myspin.keyboardlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * This class captures the views from the currently registered activities.
 */
class ViewCapturer {
    private static final MySpinLogger.LogCategory FEATURE = MySpinLogger.LogCategory.ScreenCapturing;
    /**
     * Static, so shared by every instance and set through ScreenCaptureManager's static setters.
     */
    static boolean viewCaptureEnabled = true;
    static boolean activityCaptureEnabled;
    final private Handler handler;
    private final ViewRegistry viewRegistry;
    private final FrameSink target;
    private final Paint paint;
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private boolean started;
    private volatile boolean pendingDraw;

    ViewCapturer(FrameSink target, ViewRegistry viewRegistry, Handler handler) {
        this.handler = handler;
        this.target = target;
        this.viewRegistry = viewRegistry;
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        // SRC replaces destination pixels instead of blending when the cache is copied.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        registerDrawListener();
    }

    /**
     * Draws the currently registered views and swaps the buffers if anything was drawn.
     */
    private void drawPending() {
        if (!viewCaptureEnabled) {
            return;
        }
        boolean changed = drawViews();

        // If nothing was drawn, pendingDraw keeps its value; start clears it before calling this,
        // so the draw listener does not go on ignoring events.
        if (changed) {
            pendingDraw = false;
            target.swapBuffers();
        }
    }

    /**
     * Draw the root views on the back buffer.
     *
     * @return true if at least one registered view was drawn.
     */
    private boolean drawViews() {
        // Do not draw over the same canvas
        target.getBackCanvas().restoreToCount(1);
        // Restoring to count 1 drops saves left by earlier draws but keeps the scale startCapture
        // applied without a save.
        cacheCanvas.restoreToCount(1);
        boolean changed = false;
        for (CapturedView capturedView : viewRegistry.getViews()) {
            // In activity mode views go straight to the back canvas. Otherwise non-overlay views
            // are composited in the cache, and the registry overlay is drawn on top.
            if (activityCaptureEnabled) {
                if (capturedView.isOverlay()) {
                    drawOverlay(capturedView);
                } else {
                    drawView(capturedView, target.getBackCanvas());
                }
            } else if (!capturedView.isOverlay()) {
                drawView(capturedView, cacheCanvas);
            }
            // Set for every registered view, even when it is skipped or its draw fails.
            changed = true;
        }
        if (changed && !activityCaptureEnabled) {
            target.getBackCanvas().drawBitmap(cacheBitmap, 0, 0, paint);
            CapturedView overlay = viewRegistry.getOverlay();
            if (overlay != null) {
                drawOverlay(overlay);
            }
        }
        return changed;

    }

    void drawOverlay(CapturedView capturedView) {
        int saveCount = target.getBackCanvas().save();
        target.getBackCanvas().setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG));
        // The back canvas is already scaled by about 1/densityScale, so this makes overlay drawing
        // 1:1 in buffer pixels. For example, 0.5 * 2.0 = 1.
        target.getBackCanvas().scale(ScreenCaptureManager.getDensityScale(), ScreenCaptureManager.getDensityScale());
        drawView(capturedView, target.getBackCanvas());
        // Restored so the filter and scale do not affect the next view.
        target.getBackCanvas().restoreToCount(saveCount);
    }

    void drawView(CapturedView capturedView, Canvas targetCanvas) {
        try {
            View view = capturedView.getView();
            view.draw(targetCanvas);
        } catch (Exception error) {
            MySpinLogger.logDebug(FEATURE, "ViewCapturer/Exception while drawing", error);
        }
    }

    void setAttributes(int frameWidth, int frameHeight, float mySpinDensityScale, Bitmap.Config pixelFormat,
            int densityDpi) {
        MySpinLogger.debug(FEATURE,
                "ViewCapturer/setAttributes() called with: frameWidth = [" + frameWidth + "], frameHeight = ["
                        + frameHeight + "], mySpinDensityScale = [" + mySpinDensityScale + "], pixelFormat = ["
                        + pixelFormat + "], densityDpi = [" + densityDpi + "]");
        // Sized in scaled units. For example, 800x480 at 2.0 gives 1600x960, matching the back
        // canvas scale.
        cacheBitmap = Bitmap.createBitmap((int) (frameWidth * mySpinDensityScale),
                (int) (frameHeight * mySpinDensityScale), pixelFormat);

        cacheBitmap.setHasAlpha(false);

        cacheCanvas = new Canvas(cacheBitmap);

        cacheCanvas.setDensity(densityDpi);
    }

    private void registerDrawListener() {
        viewRegistry.addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                // pendingDraw is set only while stopped, so at most one deferred draw is
                // remembered.
                if (pendingDraw) {
                    return;// We already have a pending request;
                }
                onDrawEvent();
            }
        });
    }

    void onDrawEvent() {
        if (!started) {
            pendingDraw = true;
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because stop can run before the posted draw executes.
                    if (!started) {
                        return;
                    }
                    drawPending();
                }
            });
        }
    }

    /**
     * Clears the used refs.
     */
    void recycle() {
        MySpinLogger.debug(FEATURE, "ViewCapturer/ recycle()");
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            cacheBitmap.recycle();// Release buffer from memory.
        }
    }

    /**
     * Starts or resume drawing on the back buffer.
     */
    void start() {
        MySpinLogger.debug(FEATURE, "ViewCapturer/ start()");
        started = true;
        // A draw deferred while stopped runs right away on the calling thread, not through the
        // handler.
        if (pendingDraw) {
            pendingDraw = false;
            drawPending();
        }
    }

    /**
     * Stops the drawing on the back buffer.
     */
    void stop() {
        MySpinLogger.debug(FEATURE, "ViewCapturer/ stop()");
        started = false;
    }

}
