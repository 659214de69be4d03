package com.bosch.myspin.keyboardlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.bosch.myspin.serversdk.compression.FrameCompressor;
import com.bosch.myspin.serversdk.compression.NativeCompressionHandler;

import java.io.IOException;

/**
 * This class manages the capturing process. The capturing happens via one of two ways based on the desired type:
 * <ul>
 * <li>Activity - capturing UI from the registered activities.
 * </li>
 * <li>Presentation</li> - capturing a VirtualDisplay.
 * </ul>
 * <p/>
 * It provides two buffers - one for UI drawing and one that holds the last fully rendered image. They are swapped
 * after each capture cycle.
 */
public class ScreenCaptureManager implements FrameSink {
    private static final MySpinLogger.LogCategory FEATURE = MySpinLogger.LogCategory.ScreenCapturing;

    /**
     * Describes the capturing type. Currently we have only two possible values.
     */
    public enum CaptureType {
        Activity,
        Presentation
    }

    /**
     * Name of the requested virtual display.
     */
    public static String displayName;
    /**
     * Reference density for the scaling. The currently used MySpin density scaling factor is kept in densityScale;
     * it is set to 1 initially and updated in
     * {@link ScreenCaptureManager#updateFrameAttributes(Bundle, DisplayMetrics)}.
     */
    private static float BASE_DENSITY = 1.5F;
    /**
     * volatile because ViewCapturer reads it on the handler thread while start and
     * updateFrameAttributes write it. In start, density 3.0 / 1.5 gives 2.0.
     */
    private static volatile float densityScale = 1;

    private final Object bufferLock = new Object();
    private final Object swapLock = new Object();
    private final DisplayProxy displayProxy;
    private final ViewCaptureFactory factory;
    CompressionThread compressionThread;
    private ViewCapturer viewCapturer;
    private VirtualDisplayCapturer virtualDisplayCapturer;
    private Paint textPaint;
    private int frameHeight;
    private int frameWidth;
    private DisplayMetrics displayMetrics;
    private int compressionMode;
    /**
     * A pixel dump that holds the image that is pushed to the head unit.
     */
    private Bitmap frontBuffer;
    private Bitmap backBuffer;
    private Canvas backCanvas;
    private Canvas frontCanvas;
    private FrameCompressor compressor;
    private int pixelFormat;
    private int pixelEndianness;
    private SharedMemory sharedMemory;
    private boolean connected;
    private CaptureType captureType;
    /**
     * Both flags are shared between the calling thread and the compression thread.
     */
    private volatile boolean compressionPending;
    private volatile boolean bufferReady;
    private int physicalWidth;
    private int physicalHeight;

    public ScreenCaptureManager(DisplayProxy displayProxy, ViewCaptureFactory factory, DisplayMetrics displayMetrics) {
        this.displayProxy = displayProxy;
        this.displayMetrics = displayMetrics;
        this.factory = factory;
    }

    public static float getBaseDensity() {
        return BASE_DENSITY;
    }

    public static boolean isViewCaptureEnabled() {
        return ViewCapturer.viewCaptureEnabled;
    }

    public static void setViewCaptureEnabled(boolean viewCaptureEnabled) {
        ViewCapturer.viewCaptureEnabled = viewCaptureEnabled;
    }

    public static void setActivityCaptureEnabled(boolean activityCaptureEnabled) {
        ViewCapturer.activityCaptureEnabled = activityCaptureEnabled;
    }

    /**
     * Returns an {@link android.graphics.Bitmap.Config} that is equal to the supplied pixel format.
     */
    public static Bitmap.Config toBitmapConfig(int pixelFormat) {
        // Unknown formats log a warning and still fall back to RGB_565. 2 maps to RGB_565, and 3
        // and 4 map to ARGB_8888.
        Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
        switch (pixelFormat) {

            case 2:
                bitmapConfig = Bitmap.Config.RGB_565;
                break;
            case 3:
            case 4:
                bitmapConfig = Bitmap.Config.ARGB_8888;
                break;
            default:
                MySpinLogger.warning(FEATURE, "ScreenCaptureManager/Unknown pixel format: " + pixelFormat);
        }
        return bitmapConfig;
    }

    /**
     * Reacts on a connection to the display.
     */
    public void start() {
        densityScale = displayMetrics.density / ScreenCaptureManager.getBaseDensity();
        // A new compression thread is started for each start(); stop() quits it and drops the
        // reference.
        compressionThread = ThreadFactory.createThread("CompressionBGThread", new CompressionCallback());
        compressionThread.setPriority(Thread.MAX_PRIORITY);
        compressionThread.start();

        viewCapturer = factory.createViewCapturer(this);
        virtualDisplayCapturer = factory.createVirtualDisplayCapturer(this);
        connected = true;
    }

    private void updateTextPaint() {
        int TEXT_RENDER_SIZE = 12;
        // With density 2.0 the text is 12 * 2.0 = 24 px.
        int TEXT_PIXEL_SIZE = (int) (TEXT_RENDER_SIZE * displayMetrics.density);
        textPaint = new Paint();
        textPaint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        textPaint.setTextScaleX(1.25f);
        // ARGB colour with alpha 0xaa, which is semi-transparent red.
        textPaint.setColor(0xaaff0000);
        textPaint.setTextSize(TEXT_PIXEL_SIZE);
    }

    /**
     * Reacts on a loss of connection to the display.
     */
    public void stop() {
        MySpinLogger.debug(FEATURE, "ScreenCaptureManager/onDisconnected");
        // stop must follow start, and a second stop throws.
        if (!connected) {
            throw new IllegalStateException("ScreenCaptureManager/onDisconnected: not connected");
        }
        compressionPending = false;

        compressionThread.quit();
        compressionThread = null;

        // Held under swapLock because CompressionCallback reads sharedMemory under the same lock.
        synchronized (swapLock) {
            if (sharedMemory != null) {
                sharedMemory.release();
            }
            sharedMemory = null;
        }

        if (compressor != null) {
            compressor.release();
            compressor = null;
        }

        if (backCanvas != null) {
            // Canvases are detached before their bitmaps are recycled below.
            backCanvas.setBitmap(null);
            backCanvas = null;
        }

        if (frontCanvas != null) {
            frontCanvas.setBitmap(null);
            frontCanvas = null;
        }

        if (backBuffer != null && !backBuffer.isRecycled()) {
            backBuffer.recycle();// Release buffer from memory.
        }
        backBuffer = null;

        if (frontBuffer != null && !frontBuffer.isRecycled()) {
            frontBuffer.recycle();// Release buffer from memory.
        }
        // With frontBuffer null, requestFrame resets its flag and posts nothing.
        frontBuffer = null;

        textPaint = null;

        if (viewCapturer != null) {
            viewCapturer.recycle();
            viewCapturer = null;
        }

        if (virtualDisplayCapturer != null) {
            virtualDisplayCapturer.release();
            virtualDisplayCapturer = null;
        }
        connected = false;
    }

    /**
     * Starts the capturing process.
     * The properties of the captured content depend on the provided capture type.
     * The capturer at this state is ready to capture frames. However they are not requested until
     * {@link #requestFrame()} is called.
     *
     * @param captureType see {@link com.bosch.myspin.keyboardlib.ScreenCaptureManager.CaptureType}.
     * @see VirtualDisplayCapturer
     */
    public void startCapture(CaptureType captureType) {
        MySpinLogger.debug(FEATURE, "ScreenCaptureManager/start with type: " + captureType);
        if (!connected) {
            throw new IllegalStateException("ScreenCaptureManager/start: not connected");
        }

        // Buffers exist only after updateFrameAttributes has changed something at least once.
        if (frontBuffer == null || backBuffer == null) {
            throw new IllegalStateException("ScreenCaptureManager/start: no attributes");
        }

        this.captureType = captureType;
        if (captureType == CaptureType.Activity) {
            // Example: frameWidth 800 and densityScale 2.0 give 1600. With an 800 px back buffer,
            // scaleX is 0.5, so views laid out at the scaled size fill the frame.
            int scaledWidth = (int) (frameWidth * densityScale);
            int scaledHeight = (int) (frameHeight * densityScale);
            frontCanvas = new Canvas(frontBuffer);
            backCanvas = new Canvas(backBuffer);
            frontCanvas.setDensity(displayMetrics.densityDpi);
            backCanvas.setDensity(displayMetrics.densityDpi);

            int backWidth = backBuffer.getWidth();
            int backHeight = backBuffer.getHeight();
            float scaleX = (float) backWidth / (float) scaledWidth;
            float scaleY = (float) backHeight / (float) scaledHeight;
            frontCanvas.scale(scaleX, scaleY);
            backCanvas.scale(scaleX, scaleY);

            viewCapturer.start();// Start drawing the registered views.

        } else {
            // No scale is applied for presentations, so one canvas pixel is one buffer pixel.
            frontCanvas = new Canvas(frontBuffer);
            backCanvas = new Canvas(backBuffer);
            frontCanvas.setDensity(displayMetrics.densityDpi);
            backCanvas.setDensity(displayMetrics.densityDpi);

            virtualDisplayCapturer.start();// Begin receiving frames.
        }
    }

    /**
     * Stops the capturing process.
     */
    public void stopCapture() {
        MySpinLogger.debug(FEATURE, "ScreenCaptureManager/stop");
        if (!connected) {
            throw new IllegalStateException("ScreenCaptureManager/stop: not connected");
        }
        // Uses the type from the last startCapture. A null type takes the virtual display branch.
        if (captureType == CaptureType.Activity) {
            viewCapturer.stop();
        } else {
            virtualDisplayCapturer.stop();
        }
    }

    /**
     * Called internally when a frame can be pushed to the head unit.
     */
    void notifyFrameReady(int size, int compressionMode) {
        // Frame is not pending anymore. Subsequent requests will be digested.
        compressionPending = false;
        // Called on the compression thread from CompressionCallback.
        displayProxy.sendFrame(size, 0, compressionMode);
    }

    /**
     * Pushes a previously rendered image to the compression background thread.
     * If the compression is not finished for the current frame then this call does nothing.
     */
    public void requestFrame() {
        // Requests are coalesced rather than queued. At most one compression message is in flight.
        if (compressionPending) {
            return;// This frame has been requested before and it is not sent yet.
        }
        compressionPending = true;// Compression is requested. Subsequent attempts will be ignored.
        // Without attributes, or after stop, nothing is posted and the flag is reset so a later
        // request can go through.
        if (frontBuffer != null) {
            compressionThread.sendMessage(0);
        } else {
            compressionPending = false;
        }
    }

    /**
     * Indicates that the frame with the current content is acknowledged and the next frame can be prepared.
     */
    public void onFrameConsumed() {
        // The next compression then waits until swapBuffers publishes a new frame.
        bufferReady = false;
    }

    /**
     * Updated the frame attributes of this class, based on the information from the HU ({@link Bundle}. Frame
     * attributes include: width, height, density, pixel encoding format. This information is required to define the
     * image buffer as well as the computation of the scaling ratio between the actual screen of the head unit and the
     * captured image.
     */
    public boolean updateFrameAttributes(Bundle connectionAttributes, DisplayMetrics hostDisplayMetrics) {
        if (!connected) {
            // Service is not connected.
            throw new IllegalStateException("ScreenCaptureManager/updateFrameAttributes: not connected");
        }
        MySpinLogger.debug(FEATURE, "ScreenCaptureManager/updateFrameAttributes()");

        // Bundle.getInt returns 0 for a missing key. A zero width or height makes
        // Bitmap.createBitmap throw IllegalArgumentException.
        int frameHeight = connectionAttributes.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT");
        int frameWidth = connectionAttributes.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH");

        int physicalHeight = connectionAttributes.getInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_HEIGHT");
        int physicalWidth = connectionAttributes.getInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_WIDTH");

        int supportedCompressions = connectionAttributes.getInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_SUPPORTED");
        int overrideCompression = connectionAttributes.getInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_OVERRIDE");
        int compressionType = connectionAttributes.getInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE");

        int pixelFormat = connectionAttributes.getInt("com.bosch.myspin.clientdata.KEY_PIXELFORMAT");
        int pixelEndianness = connectionAttributes.getInt("com.bosch.myspin.clientdata.KEY_PIXELENDIANESS");
        MySpinLogger.debug(FEATURE, "ScreenCaptureManager/updateFrameAttributes(): " + "frameHeight = [" + frameHeight
                + "], frameWidth = [" + frameWidth + "], supportedCompressions = [" + supportedCompressions
                + "], overrideCompression = [" + overrideCompression + "], compressionType = [" + compressionType
                + "], pixelFormat = [" + pixelFormat + "], pixelEndianness = [" + pixelEndianness + "] "
                + hostDisplayMetrics);

        synchronized (swapLock) {
            float baseDensity = ScreenCaptureManager.getBaseDensity();
            // Example: density 3.0, base 1.5 and frameHeight 480 give 3.0 / (1.5 * 480/424) ≈
            // 1.77. With frameHeight 424 the result is 2.0.
            float hostDensity = hostDisplayMetrics.density / (baseDensity * (frameHeight / 424f));
            // If any attribute changes a new buffer and compressor is required.

            if (pixelFormat == this.pixelFormat // Pixel format changes.
                    && frameHeight == this.frameHeight // The head unit screen height changes.
                    && frameWidth == this.frameWidth // The head unit screen width changes.
                    && pixelEndianness == this.pixelEndianness // The pixel endian changes.
                    && compressionMode
                    == FrameCompressor.resolveCompressionMode(supportedCompressions, overrideCompression, compressionType)
                    && hostDensity == densityScale // The density class changes
            ) {
                // Nothing changed we are done.
                return false;
            }

            displayMetrics = hostDisplayMetrics;
            updateTextPaint();

            MySpinLogger.debug(FEATURE, "ScreenCaptureManager/updateFrameAttributes, updating attributes");

            // A null result is only logged. Attributes are still applied, and CompressionCallback
            // skips frames while it stays null.
            sharedMemory = this.displayProxy.getSharedMemory();
            // Update the image attributes including: width, height, pixel format, pixel encoding as well as density.
            if (sharedMemory == null) {
                MySpinLogger.error(FEATURE,
                        "ScreenCaptureManager/updateFrameAttributes not possible to obtain the shared memory");
            }
            this.pixelFormat = pixelFormat;
            this.pixelEndianness = pixelEndianness;
            this.frameHeight = frameHeight;
            this.frameWidth = frameWidth;
            this.physicalWidth = physicalWidth;
            this.physicalHeight = physicalHeight;
            ScreenCaptureManager.densityScale = hostDensity;

            Bitmap.Config bitmapFormat = toBitmapConfig(this.pixelFormat);
            // Compression mode 1 and API 26+ both force ARGB_8888. For example, pixelFormat 2 on
            // API 26 gives ARGB_8888 instead of RGB_565, so bitmapFormatChanged is true.
            if (FrameCompressor.resolveCompressionMode(supportedCompressions, overrideCompression,
                    compressionType) == 1) {
                bitmapFormat = Bitmap.Config.ARGB_8888;
            }
            if (Build.VERSION.SDK_INT >= 26) {
                bitmapFormat = Bitmap.Config.ARGB_8888;
            }
            boolean bitmapFormatChanged = bitmapFormat != toBitmapConfig(this.pixelFormat);

            // Canvases are bound to buffers only in startCapture. After a change here,
            // startCapture must run again before drawing reaches the new buffers.
            frontBuffer = Bitmap.createBitmap(this.frameWidth, this.frameHeight, bitmapFormat);

            // Marks the buffer opaque, so the alpha channel is ignored.
            frontBuffer.setHasAlpha(false);

            backBuffer = Bitmap.createBitmap(this.frameWidth, this.frameHeight, bitmapFormat);

            backBuffer.setHasAlpha(false);

            // The compressor is created once per start and then updated in place.
            if (compressor == null) {
                compressor = new FrameCompressor(
                        NativeCompressionHandler.getInstance(), this.frameWidth, this.frameHeight,
                        this.pixelFormat, this.pixelEndianness, bitmapFormatChanged);
            } else {
                compressor.updateAttributes(this.frameWidth, this.frameHeight, this.pixelFormat, this.pixelEndianness,
                        bitmapFormatChanged);
            }

            compressor.setCompression(supportedCompressions, overrideCompression, compressionType);
            // Kept so the next call can detect a change in the resolved mode.
            compressionMode = compressor.getCompressionMode();
            // Update the image attributes of the view capturer as well.
            viewCapturer.setAttributes(this.frameWidth, this.frameHeight, ScreenCaptureManager.densityScale,
                    bitmapFormat, displayMetrics.densityDpi);

            // The virtual display is requested again with the new sizes only if a name has been
            // set.
            if (displayName != null) {
                requestVirtualDisplay();
            }
            return true;
        }
    }

    public void requestVirtualDisplay() {
        MySpinLogger.debug(FEATURE, "ScreenCaptureManager/onVirtualDisplayRequested");
        // Valid only after start(), which creates virtualDisplayCapturer.
        virtualDisplayCapturer.requestDisplay(displayName, frameWidth, frameHeight, physicalWidth, physicalHeight);
    }

    public static float getDensityScale() {
        return densityScale;
    }

    @Override
    public Canvas getBackCanvas() {
        return backCanvas;
    }

    @Override
    public void swapBuffers() {
        // The swap runs under swapLock so compression never reads a buffer while it is being
        // exchanged.
        synchronized (swapLock) {
            Bitmap temp = frontBuffer;
            frontBuffer = backBuffer;
            backBuffer = temp;

            Canvas tempCanvas = frontCanvas;

            frontCanvas = backCanvas;
            backCanvas = tempCanvas;
        }
        // notifyAll wakes a compression thread blocked in handleMessage. bufferReady is set under
        // the same lock, so the order inside the block does not matter.
        synchronized (bufferLock) {
            bufferLock.notifyAll();
            bufferReady = true;
        }
    }

    public float getMySpinDensity() {
        // Example: density 3.0 and frameHeight 480 give 3.0 / 1.132 ≈ 2.65. A frameHeight of 0
        // gives Infinity rather than an exception.
        return displayMetrics.density / (frameHeight / 424f);
    }

    public void refreshViewCapture() {

        viewCapturer.onDrawEvent();
    }

    /**
     * Runs on the compression thread, once per requestFrame message.
     */
    private class CompressionCallback implements Handler.Callback {
        private int size;

        @Override
        public boolean handleMessage(Message msg) {
            synchronized (bufferLock) {
                // Waits once, not in a loop. After an interrupt or a wake-up it compresses
                // whatever the front buffer holds.
                if (!bufferReady) {
                    try {
                        bufferLock.wait();
                    } catch (InterruptedException e) {
                        MySpinLogger.logWarning(FEATURE, "ScreenCaptureManager/Buffer swapping failed", e);
                    }
                }
            }
            synchronized (swapLock) {
                if (frontBuffer != null) {
                    try {
                        if (sharedMemory == null) {
                            MySpinLogger.error(FEATURE,
                                    "ScreenCaptureManager/SharedMemoryFile is null. Compression not started!");
                            // Returns without notifyFrameReady, so compressionPending is reset here
                            // and a later requestFrame can go through.
                            compressionPending = false;
                            return true;
                        }
                        size = compressor.compress(frontBuffer, sharedMemory);

                    } catch (IOException e) {
                        MySpinLogger.error(FEATURE, "CompressionCallback/ compression failed.", e);
                    }
                    // If compress threw, size still holds the previous frame's value, and the
                    // frame is announced anyway.
                    notifyFrameReady(size, compressor.getCompressionMode());
                    bufferReady = false;
                    return true;
                } else {
                    MySpinLogger.error(FEATURE, "ScreenCaptureManager/FrontBuffer is null. Compression not started!");
                    return true;
                }
            }
        }
    }

    /**
     * Each method is called once per start(), with this manager as the sink.
     */
    interface ViewCaptureFactory {
        ViewCapturer createViewCapturer(FrameSink target);

        VirtualDisplayCapturer createVirtualDisplayCapturer(FrameSink target);
    }
}
