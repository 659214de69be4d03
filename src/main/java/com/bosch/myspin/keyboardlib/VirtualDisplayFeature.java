/*
 * Holds virtual display state. onConnected stores the capture manager, capturer factory and
 * handler; onDisconnected clears the connection and handler; resume and pause events toggle
 * activityResumed. An activity qualifies only when its exact class is listed.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Activity;
import android.os.Handler;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

public class VirtualDisplayFeature {
    private static final MySpinLogger.LogCategory FEATURE = MySpinLogger.LogCategory.VirtualDisplay;

    /**
     * Starts empty, so isActivityAllowed rejects every activity while nothing is listed.
     */
    private List<Class<? extends Activity>> activityClasses = new ArrayList<Class<? extends Activity>>();
    private ScreenCaptureManager connection;
    private ScreenCaptureManager.ViewCaptureFactory factoryProxy;
    private Handler handler;

    private boolean activityResumed;
    private boolean connected;
    private Window window;

    void onConnected(ScreenCaptureManager connection, ScreenCaptureManager.ViewCaptureFactory factoryProxy,
            Handler handler) {
        MySpinLogger.debug(FEATURE, "VirtualDisplayFeature/onConnected");
        this.connected = true;
        this.connection = connection;
        this.factoryProxy = factoryProxy;
        this.handler = handler;
    }

    void onDisconnected() {
        MySpinLogger.debug(FEATURE, "VirtualDisplayFeature/onDisconnected");
        this.connected = false;
        this.connection = null;
        this.handler = null;
    }

    /**
     * Compares runtime classes by equality, so a subclass of a listed activity is not allowed.
     */
    boolean isActivityAllowed(Activity activity) {
        return activityClasses.contains(activity.getClass());
    }

    Window getWindow() {
        return window;
    }

    void onActivityResumed() {
        MySpinLogger.debug(FEATURE, "VirtualDisplayFeature/onActivityResumed");
        activityResumed = true;
    }

    void onActivityPaused() {
        MySpinLogger.debug(FEATURE, "VirtualDisplayFeature/onActivityPaused");
        activityResumed = false;
    }

}
